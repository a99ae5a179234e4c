package com.pellavio.app.run

import android.accounts.AccountManager
import android.app.Activity
import android.app.DatePickerDialog
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.app.Service
import android.app.TimePickerDialog
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.os.Process
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.TextView
import android.widget.TimePicker
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.swipeUp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper
import com.pellavio.app.MainActivity
import com.pellavio.app.SecureChatApplication
import com.pellavio.app.data.crypto.AndroidKeyStoreStandIn
import com.pellavio.app.data.local.EncryptedCredentialStore
import com.pellavio.app.data.local.UserPreferencesRepository
import java.io.File
import java.net.URLClassLoader
import java.net.URLConnection
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowSensor

/**
 * Starts the app under Robolectric (its Android host here) for a person. The home-server setting
 * is pointed at -Dhome.server (default http://127.0.0.1:8080/, the stand-in server's address).
 * Commands come from stdin, or from -Dapp.commands="a;b;c":
 * tree | click TEXT | longclick TEXT | type LABEL=TEXT | tap X Y | swipe left|right|up|down | drag X1 Y1 X2 Y2 MS | back | wait MS | shot FILE.png
 * | date YYYY-MM-DD | time HH:MM | location LAT LNG | tilt X Y Z | pick PATH[,PATH]|account NAME|cancel | permission allow|deny
 * | notifications | notification N [ACTION[=TEXT]] | share text TEXT|file PATH | home | return | restart | quit
 * (TEXT is a control's text or content description; TEXT#N takes the N-th of several, from 0, the top window's first).
 *
 * The app's process is a JVM of its own. When the app kills it (Process.killProcess, as a login
 * into another profile slot does), it is started again as Android does: with the storage of the
 * killed process, from the launcher activity; the commands left go to it. `restart` ends the process so, as a user
 * closes the app and opens it again.
 */
fun main() {
    if (System.getProperty("app.process") == null) exitProcess(host())
    val result = JUnitCore().run(AppSession::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** Exit status of an app process that killed itself, as a killed process has it. */
private const val KILLED = 137

/** Runs the app's process, again each time the app kills it, and returns how the last one ended. */
fun host(output: ProcessBuilder.Redirect = ProcessBuilder.Redirect.INHERIT): Int {
    val classPath = (AppSession::class.java.classLoader as? URLClassLoader)?.urLs?.joinToString(File.pathSeparator) { File(it.toURI()).path }
        ?: System.getProperty("java.class.path")
    val state = File.createTempFile("app-process", ".txt").apply { deleteOnExit() }
    val props = listOf("home.server", "iris.relay", "app.commands", "robolectric.usePreinstrumentedJars")
        .mapNotNull { key -> System.getProperty(key)?.let { key to it } }.toMap(HashMap())
    while (true) {
        val java = File(System.getProperty("java.home"), "bin/java").path
        // As the tests' JVM has it (surefire's argLine): Robolectric moves a closed ParcelFileDescriptor's fd through java.io's private field.
        val command = listOf(java, "--add-opens", "java.base/java.io=ALL-UNNAMED", "-cp", classPath) + props.map { (k, v) -> "-D$k=$v" } + "-Dapp.process=$state" + "com.pellavio.app.run.RunAppKt"
        val code = ProcessBuilder(command).inheritIO().redirectOutput(output).start().waitFor()
        if (code != KILLED) return code
        val (storage, left) = state.readLines() + ""
        props["app.storage"] = storage
        if ("app.commands" in props) props["app.commands"] = left
        println("The app killed its process: restarting it with its storage")
    }
}

/** The authority of [PickedFiles]. */
private const val PICKED = "com.pellavio.app.run.picked"

/** A file from disk as the system picker hands it out: a content URI of [PickedFiles]. */
private fun picked(file: File): Uri = Uri.Builder().scheme("content").authority(PICKED).path(file.path).build()

/** The system picker's documents: a picked file (its path is the URI's), opened in the mode asked for, with its name, size and type. */
class PickedFiles : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) = File(uri.path!!).let { f ->
        (projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).let { cols -> MatrixCursor(cols).apply { addRow(cols.map { mapOf(OpenableColumns.DISPLAY_NAME to f.name, OpenableColumns.SIZE to f.length())[it] }) } }
    }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.parseMode(mode))
    override fun getType(uri: Uri): String? = URLConnection.guessContentTypeFromName(uri.path)
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A phone-sized screen. 320 dp wide: at 340-599 dp, Robolectric measures a dialog that holds a text field again on every frame.
@Config(qualifiers = "w320dp-h780dp")
@LazyApplication(LazyApplication.LazyLoad.ON)
class AppSession {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Before the app starts (its application is made on first use): puts back the storage of the
     * process it killed, then sets the home server through the app's own settings store.
     */
    private val homeServer = object : ExternalResource() {
        override fun before() {
            System.getProperty("app.storage")?.let { File(it).copyRecursively(RuntimeEnvironment.getTempDirectory().basePath.toFile(), overwrite = true); File(it).deleteRecursively() }
            val context = ApplicationProvider.getApplicationContext<android.content.Context>()
            // The device's key store, its keys in the install's storage.
            AndroidKeyStoreStandIn.install(File(context.dataDir, "android_keystore.properties"))
            val url = System.getProperty("home.server", "http://127.0.0.1:8080/")
            runBlocking {
                UserPreferencesRepository(context, EncryptedCredentialStore(context)).setHomeServerUrl(url)
            }
            // WorkManager's own driver for the host, whose job scheduler runs nothing: work runs once its time is due (see [pass]).
            WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setWorkerFactory((context as SecureChatApplication).workerFactory).build(),
                WorkManagerTestInitHelper.ExecutorsMode.USE_TIME_BASED_SCHEDULING)
            // What the merged manifest's startup provider does on Android: the process lifecycle follows the activities.
            ProcessLifecycleOwner::class.java.getMethod("init\$lifecycle_process", Context::class.java).invoke(null, context)
        }
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(homeServer).around(compose)

    /** The [N]-th control (from 0) whose text or content description is TEXT, scrolled into view. */
    private fun control(arg: String): SemanticsNodeInteraction {
        val (text, n) = Regex("(.*)#(\\d+)").matchEntire(arg)?.destructured?.let { (t, n) -> t to n.toInt() } ?: (arg to 0)
        val node = topFirst(hasText(text) or hasContentDescription(text)).getOrElse(n) { error("no control '$arg'") }
        if (runCatching { node.assertIsDisplayed() }.isFailure) {
            // Scrolling waits for its frames, which the app's time must give it meanwhile.
            compose.mainClock.autoAdvance = true
            runCatching { node.performScrollTo() }
            compose.mainClock.autoAdvance = false
        }
        return node
    }

    /** The nodes that [matcher] finds, the top window's first (Compose lists its windows bottom up). */
    private fun topFirst(matcher: SemanticsMatcher): List<SemanticsNodeInteraction> {
        val roots = compose.onAllNodes(isRoot()).fetchSemanticsNodes().map { it.root }
        val all = compose.onAllNodes(matcher)
        return all.fetchSemanticsNodes().withIndex().sortedByDescending { roots.indexOf(it.value.root) }.map { all[it.index] }
    }

    /** The platform (View) dialogs showing, the newest last; Compose's own dialogs are in its tree. */
    private fun viewDialogs() = ShadowDialog.getShownDialogs().filter { it.isShowing && !it.javaClass.name.startsWith("androidx.compose") }

    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** A platform dialog's shown text or button [text], the newest dialog's first. */
    private fun dialogView(text: String) = viewDialogs().reversed().flatMap { views(it.window!!.decorView) }.firstOrNull { it is TextView && it.isShown && it.text.toString() == text }

    /** The platform dialogs for `tree`: their pickers, texts and buttons with their positions in px. */
    private fun printViewDialogs() = viewDialogs().forEach { d ->
        println("Platform dialog ${d.javaClass.simpleName}:")
        views(d.window!!.decorView).filter { it.isShown }.forEach { v ->
            val at = IntArray(2).also { v.getLocationInWindow(it) }
            when (v) {
                is DatePicker -> "DatePicker ${v.year}-${v.month + 1}-${v.dayOfMonth}"
                is TimePicker -> "TimePicker %d:%02d".format(v.hour, v.minute)
                is TextView -> if (v.text.isNullOrBlank()) null else "${if (v is Button) "Button" else "Text"} '${v.text}'"
                else -> null
            }?.let { println("  $it at ${at[0]},${at[1]}") }
        }
    }

    /** The top window (the last of the activity, dialogs and popups). */
    private fun top() = compose.onAllNodes(isRoot()).onLast()

    /**
     * Lets [ms] of the app's time pass: the Compose clock (animations, effects' delays) and the main looper's.
     * A stopped activity draws no frames, so Compose is not waited for then; a started one draws its windows,
     * as the screen does on each frame, so what moves on as it is drawn (a loaded picture's fade-in) moves on here too.
     */
    private fun pass(ms: Long) {
        compose.mainClock.advanceTimeBy(ms)
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
        runServices()
        if (!compose.activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        compose.waitForIdle()
        compose.onAllNodes(isRoot()).fetchSemanticsNodes(atLeastOneRootRequired = false).forEach { (it.root as ViewRootForTest).view.rootView.draw(screen) }
    }

    /** What [pass] draws the windows into, each no larger than the display: the screen, which the runner shows only by `shot`. */
    private val screen by lazy { compose.activity.resources.displayMetrics.let { Canvas(Bitmap.createBitmap(it.widthPixels, it.heightPixels, Bitmap.Config.ARGB_8888)) } }

    /** The services the app started and that run, by class. */
    private val services = HashMap<String, ServiceController<out Service>>()
    private var starts = 0

    /** Runs the services the app started or stopped meanwhile, as Android does: created once, a command per start, destroyed when stopped (also by themselves). */
    private fun runServices() {
        val app = shadowOf(compose.activity.application)
        generateSequence { app.nextStartedService }.forEach { intent ->
            val name = intent.component?.className ?: return@forEach
            @Suppress("UNCHECKED_CAST")
            services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }.withIntent(intent).startCommand(0, ++starts)
        }
        generateSequence { app.nextStoppedService }.forEach { services.remove(it.component?.className)?.destroy() }
        services.values.removeAll { shadowOf(it.get()).isStoppedBySelf.also { stopped -> if (stopped) it.destroy() } }
    }

    /** The host is online and charged, so each waiting work's constraints are met, as Android's scheduler finds them. */
    private fun meetWorkConstraints() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        WorkManager.getInstance(context).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
            .forEach { WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(it.id) }
    }

    /** Android ends a process that kills itself: this one ends its JVM, leaving its storage and the commands left to [host]. */
    private fun endIfKilled(left: () -> String) {
        if (!ShadowProcess.wasKilled(Process.myPid())) return
        File(System.getProperty("app.process")).writeText(RuntimeEnvironment.getTempDirectory().basePath.toString() + "\n" + left())
        System.out.flush()
        // halt, not exit: Robolectric's shutdown hook would delete the storage.
        Runtime.getRuntime().halt(KILLED)
    }

    private fun notificationManager() = compose.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun notifications() = notificationManager().activeNotifications.sortedBy { it.postTime }

    /**
     * Answers the newest picker the app started: with files from disk (as the system picker's content URIs, see [PickedFiles]; a camera's
     * gets the first file written into the place it names; a save picker's file is made, for the app to write), an account (the account chooser), or
     * "cancel".
     */
    private fun pick(arg: String) {
        val shadow = shadowOf(compose.activity)
        // Robolectric hands out the newest first; the permission requests (see `permission`) are no pickers.
        val request = generateSequence { shadow.nextStartedActivityForResult }.firstOrNull { it.intent.action != "android.content.pm.action.REQUEST_PERMISSIONS" } ?: error("no picker is open")
        val data = when {
            arg == "cancel" -> null
            arg.startsWith("account ") -> Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, arg.substringAfter(' ').trim())
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, request.intent.getStringArrayExtra("allowableAccountTypes")?.firstOrNull() ?: "com.google")
            else -> {
                val files = arg.split(',').map { File(it.trim()).absoluteFile }
                request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)?.let { out -> compose.activity.contentResolver.openOutputStream(out)!!.use { files[0].inputStream().copyTo(it) } }
                if (request.intent.action == Intent.ACTION_CREATE_DOCUMENT) files[0].run { parentFile?.mkdirs(); createNewFile() }
                val uris = files.map { picked(it) }
                Intent().setData(uris[0]).apply { clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } } }
            }
        }
        compose.runOnUiThread { shadow.receiveResult(request.intent, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data) }
        compose.waitForIdle()
        println("picked ${if (data == null) "nothing" else arg}")
    }

    @Test
    fun session() {
        val scripted = System.getProperty("app.commands")
        val commands = scripted?.split(';')?.iterator()
            ?: generateSequence { print("> "); System.out.flush(); readlnOrNull() }.iterator()
        val left = { if (scripted != null) commands.asSequence().joinToString(";") else "" }
        // The app's time moves by the commands (see [pass]), so screens that animate without end (a game's frame loop) do not block them.
        compose.mainClock.autoAdvance = false
        // The phone's accelerometer, for the tilt-steered games (`tilt`).
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { shadowOf(compose.activity.getSystemService(SensorManager::class.java)).addSensor(it) }
        Robolectric.setupContentProvider(PickedFiles::class.java, PICKED)
        // ActivityScenario follows only an activity whose intent is the one it started with; the app sets a
        // notification's intent as its own (onNewIntent), so a move puts the start intent back meanwhile.
        val started = compose.activity.intent
        val moveTo = { state: Lifecycle.State ->
            val own = compose.activity.intent
            compose.activity.intent = started
            compose.activityRule.scenario.moveToState(state)
            compose.activity.intent = own
        }
        println("App started. Commands: tree | click TEXT[#N] | longclick TEXT[#N] | type LABEL=TEXT | tap X Y | swipe left|right|up|down | drag X1 Y1 X2 Y2 MS | back | wait MS | shot FILE.png | date YYYY-MM-DD | time HH:MM | location LAT LNG | tilt X Y Z | pick PATH[,PATH]|account NAME|cancel | permission allow|deny | notifications | notification N [ACTION[=TEXT]] | share text TEXT|file PATH | home | return | quit")
        for (raw in commands) {
            val line = raw.trim()
            val arg = line.substringAfter(' ', "").trim()
            try {
                // A frame for what came in since the last command (an answer from the server).
                pass(16)
                when (line.substringBefore(' ')) {
                    "tree" -> { println(compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE)); printViewDialogs() }
                    "click" -> { dialogView(arg).let { if (it != null) it.performClick() else control(arg).performClick() }; compose.waitForIdle(); println("clicked '$arg'") }
                    "longclick" -> { control(arg).performTouchInput { longClick() }; compose.waitForIdle(); println("long-clicked '$arg'") }
                    "type" -> {
                        val label = arg.substringBefore('=')
                        topFirst(hasSetTextAction() and hasText(label, substring = true)).first().performTextReplacement(arg.substringAfter('='))
                        compose.waitForIdle()
                        println("typed into '$label'")
                    }
                    "tap" -> {
                        // At a window position as `tree` prints it (px).
                        val (x, y) = arg.split(' ').filter { it.isNotEmpty() }.map { it.toFloat() }
                        val pressed = top().fetchSemanticsNode()
                        // The release goes where the press went, also when a window (a dialog) opened meanwhile.
                        val window = compose.onNode(isRoot() and SemanticsMatcher("the pressed window") { it.root === pressed.root })
                        // As a finger: pressed for some frames (what acts while held sees it), then released.
                        window.performTouchInput { down(Offset(x, y) - pressed.positionInWindow) }
                        repeat(5) { pass(16) }
                        window.performTouchInput { up() }
                        compose.waitForIdle()
                        println("tapped $x $y")
                    }
                    "swipe" -> {
                        top().performTouchInput { when (arg) { "left" -> swipeLeft(); "right" -> swipeRight(); "up" -> swipeUp(); else -> swipeDown() } }
                        compose.waitForIdle()
                        println("swiped $arg")
                    }
                    "drag" -> {
                        // From X1 Y1 to X2 Y2 (window px as `tree` prints them) over MS ms, moving on each frame.
                        val (x1, y1, x2, y2, ms) = arg.split(' ').filter { it.isNotEmpty() }.map { it.toFloat() }
                        val at = top().fetchSemanticsNode().positionInWindow
                        top().performTouchInput { swipe(Offset(x1, y1) - at, Offset(x2, y2) - at, ms.toLong()) }
                        compose.waitForIdle()
                        println("dragged $x1 $y1 to $x2 $y2")
                    }
                    "date" -> {
                        val (y, m, d) = arg.split('-').map { it.toInt() }
                        viewDialogs().filterIsInstance<DatePickerDialog>().last().updateDate(y, m - 1, d)
                        println("date set to $arg")
                    }
                    "time" -> {
                        val (h, m) = arg.split(':').map { it.toInt() }
                        viewDialogs().filterIsInstance<TimePickerDialog>().last().updateTime(h, m)
                        println("time set to $arg")
                    }
                    "location" -> {
                        // The device's position, as its GPS reports it: to the last known location and the listeners.
                        val (lat, lng) = arg.split(' ').filter { it.isNotEmpty() }.map { it.toDouble() }
                        // Stamped with the app's clock since boot, as a fix is: by it the location service drops one that comes sooner after a listener's last than its interval.
                        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() }
                        shadowOf(compose.activity.getSystemService(LocationManager::class.java)).run { setProviderEnabled(LocationManager.GPS_PROVIDER, true); simulateLocation(fix) }
                        println("location $lat $lng")
                    }
                    "tilt" -> {
                        // Accelerometer values (m/s², X Y Z) to the listeners the games registered.
                        val values = arg.split(' ').filter { it.isNotEmpty() }.map { it.toFloat() }.toFloatArray()
                        shadowOf(compose.activity.getSystemService(SensorManager::class.java)).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values).build())
                        println("tilted ${values.joinToString(" ")}")
                    }
                    "back" -> {
                        // As the back key: to the top window, so an open menu or dialog closes first; else to the activity.
                        val window = (top().fetchSemanticsNode().root as ViewRootForTest).view.rootView
                        compose.runOnUiThread {
                            if (window == compose.activity.window.decorView) compose.activity.onBackPressedDispatcher.onBackPressed()
                            else listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { window.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
                        }
                        compose.waitForIdle()
                        println("back")
                    }
                    "wait" -> {
                        repeat(((arg.toLongOrNull() ?: 1000L) / 50).toInt()) {
                            pass(50)
                            endIfKilled(left)
                            Thread.sleep(50)
                        }
                        println("waited")
                    }
                    "shot" -> {
                        // The window draws itself: Compose's capture of a dialog's root copied the activity's window instead,
                        // and over a SurfaceView (a camera preview) it calls Java 21's List.getFirst.
                        val view = (top().fetchSemanticsNode().root as ViewRootForTest).view.rootView
                        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
                        val f = File(arg.ifEmpty { "screen.png" }).absoluteFile
                        f.parentFile?.mkdirs()
                        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                        println("saved ${bmp.width}x${bmp.height} to $f")
                    }
                    "pick" -> pick(arg)
                    "permission" -> {
                        val request = shadowOf(compose.activity).lastRequestedPermission ?: error("no permission request")
                        val perms = request.requestedPermissions
                        shadowOf(compose.activity.application).run { if (arg == "allow") grantPermissions(*perms) else denyPermissions(*perms) }
                        val result = if (arg == "allow") PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                        // Through the activity, as Android returns the answer: that ends the request, so a later one is asked again.
                        val answer = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", perms).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(perms.size) { result })
                        compose.runOnUiThread { shadowOf(compose.activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer) }
                        println("${if (arg == "allow") "allowed" else "denied"} ${perms.joinToString()}")
                    }
                    "notifications" -> notifications().forEachIndexed { i, n -> n.notification.extras.run { println("$i: ${getCharSequence("android.title")} | ${getCharSequence("android.text")}${n.notification.actions.orEmpty().joinToString("") { " [${it.title}]" }}") } }
                    "notification" -> if (' ' in arg) {
                        // Pressing one of its actions by its title, as the shade does; one that asks for text (RemoteInput) gets TEXT as typed.
                        val posted = notifications()[arg.substringBefore(' ').toInt()]
                        val (title, text) = arg.substringAfter(' ').split('=', limit = 2) + ""
                        val action = posted.notification.actions?.firstOrNull { it.title.toString() == title } ?: error("no action '$title'")
                        val typed = Intent().also { fillIn -> action.remoteInputs?.let { inputs -> RemoteInput.addResultsToIntent(inputs, fillIn, Bundle().apply { inputs.forEach { putCharSequence(it.resultKey, text) } }) } }
                        action.actionIntent.send(compose.activity, 0, typed)
                        compose.waitForIdle()
                        println("pressed '$title' of notification ${arg.substringBefore(' ')}")
                    } else {
                        // Opening it: the app comes to the front and its activity (singleTask) gets the content intent as a new intent; autoCancel takes it off.
                        val posted = notifications()[arg.toInt()]
                        val open = posted.notification.contentIntent
                        val intent = shadowOf(open).savedIntent
                        if (open.isActivity && intent.component?.className == compose.activity.javaClass.name) {
                            moveTo(Lifecycle.State.RESUMED)
                            compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, intent) }
                        } else open.send()
                        if (posted.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) notificationManager().cancel(posted.tag, posted.id)
                        compose.waitForIdle()
                        println("opened notification $arg")
                    }
                    "share" -> {
                        // As another app's share sheet: a text, or a file as a content URI (see [PickedFiles]), sent to the activity (singleTask) as a new intent.
                        val (kind, what) = arg.split(' ', limit = 2) + ""
                        val share = Intent(Intent.ACTION_SEND).setClass(compose.activity, MainActivity::class.java)
                        if (kind == "file") share.setType(URLConnection.guessContentTypeFromName(what) ?: "application/octet-stream").putExtra(Intent.EXTRA_STREAM, picked(File(what).absoluteFile)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        else share.setType("text/plain").putExtra(Intent.EXTRA_TEXT, what)
                        moveTo(Lifecycle.State.RESUMED)
                        compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, share) }
                        compose.waitForIdle()
                        println("shared $kind $what")
                    }
                    "home" -> { moveTo(Lifecycle.State.CREATED); println("in the background") }
                    "return" -> { moveTo(Lifecycle.State.RESUMED); compose.waitForIdle(); println("in the foreground") }
                    // As a user closes the app and opens it again: its process ends and starts again with its storage (see [host]).
                    "restart" -> Process.killProcess(Process.myPid())
                    // The close after the session waits for the activity of the start intent (see moveTo): an opened notification's intent would keep it waiting.
                    "quit", "exit" -> { compose.activity.intent = started; return }
                    "" -> {}
                    else -> println("unknown command: $line")
                }
                pass(1000)
                meetWorkConstraints()
            } catch (e: Throwable) {
                println("failed: $e")
            }
            endIfKilled(left)
        }
    }
}
