package com.pellavio.app.testing

import android.content.Context
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.pellavio.app.AdventSchedule
import com.pellavio.app.MainActivity
import com.pellavio.app.SecureChatApplication
import com.pellavio.app.data.crypto.AndroidKeyStoreStandIn
import com.pellavio.app.data.local.EncryptedCredentialStore
import com.pellavio.app.data.local.ProfileManager
import com.pellavio.app.data.local.UserPreferencesRepository
import com.pellavio.app.data.network.TokenManager
import com.pellavio.app.ui.MainViewModel
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertTrue
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app as a returning user starts it: onboarding seen, a session token of [USER_ID] stored, the
 * home server a MockWebServer whose answers a test sets per path before the activity starts
 * (`answer`); unknown paths get 404. MainActivity then restores the session by itself.
 */
class SignedInApp(
    meJson: String = """{"user_id":"$USER_ID","name":"Anna","is_phone_verified":true}""",
    /** Runs once the server is up, before the activity starts (what the start itself asks for). */
    private val beforeStart: SignedInApp.() -> Unit = {},
) : TestRule {
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val server = MockWebServer()
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val answers = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()
    val compose = createAndroidComposeRule<MainActivity>()
    val viewModel: MainViewModel get() = compose.activity.viewModel

    init {
        answer("/api/users/me", meJson)
    }

    /** Answers [path] (without query; a trailing `*` matches a prefix) with [json]. */
    fun answer(path: String, json: String, code: Int = 200) = answer(path) { MockResponse().setResponseCode(code).setBody(json) }

    fun answer(path: String, response: (RecordedRequest) -> MockResponse) {
        answers[path] = response
    }

    /** The requests the app sent to [path] so far (method and path, e.g. "POST /api/x"). */
    fun sent(methodAndPath: String): List<RecordedRequest> =
        requests.filter { "${it.method} ${it.path?.substringBefore('?')}" == methodAndPath }

    fun waitUntil(what: String, check: () -> Boolean) {
        val until = System.currentTimeMillis() + WAIT_MS
        while (!check()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < until)
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
    }

    /**
     * Waits until the stored session was refused (the server answered 401): that opens the login screen anew,
     * so a form filled in before it is gone.
     */
    fun awaitRefusedSession() {
        waitUntil("the refused session") { !TokenManager(context).hasToken() }
        compose.waitForIdle()
    }

    /** Waits until the restored session has published the signed-in user. */
    fun awaitSignedIn() = waitUntil("the restored session") { viewModel.currentUser.value?.userId == USER_ID }

    /**
     * Waits for the signed-in start and puts away what a first start lays over the contact list: the
     * push-transport hint ("Später") and the first-steps hints ("Verstanden"), which take the taps.
     */
    fun awaitContactList() {
        awaitSignedIn()
        waitUntil("the contact list") { compose.onAllNodesWithContentDescription("Menü").fetchSemanticsNodes().isNotEmpty() }
        // The hints come one after the other, so this goes on until none has come for a while.
        var quiet = 0
        while (quiet < 20) {
            val button = listOf("Später", "Verstanden").firstOrNull { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
            if (button == null) quiet++ else {
                quiet = 0
                // The hint may go by itself between the look and the tap.
                runCatching { compose.onAllNodesWithText(button).onFirst().performClick() }
            }
            compose.mainClock.advanceTimeByFrame()
            ShadowLooper.idleMainLooper()
            Thread.sleep(25)
        }
    }

    override fun apply(base: Statement, description: Description): Statement {
        val app = compose.apply(base, description)
        return object : Statement() {
            override fun evaluate() {
                context.getSharedPreferences("lethe_startup", Context.MODE_PRIVATE).edit().putBoolean("onboarding_shown", true).commit()
                markTodaysAdventVideoSeen(context)
                server.dispatcher = object : Dispatcher() {
                    override fun dispatch(request: RecordedRequest): MockResponse {
                        requests += request
                        val path = request.path.orEmpty().substringBefore('?')
                        val handler = answers[path]
                            ?: answers.entries.filter { it.key.endsWith("*") && path.startsWith(it.key.dropLast(1)) }
                                .maxByOrNull { it.key.length }?.value
                        return handler?.invoke(request) ?: MockResponse().setResponseCode(404)
                    }
                }
                server.start()
                beforeStart()
                // FileProvider keeps each authority's roots from its first use in this JVM, which
                // were an earlier test's (now deleted) folders.
                FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
                // The settings live in the active profile's slot, so the profile comes first.
                ProfileManager.setActiveProfile(context, ProfileManager.sanitize(NUMBER))
                TokenManager(context).saveToken("tok-1", USER_ID)
                // The device's key store, which keeps the remembered password's key.
                AndroidKeyStoreStandIn.install(File(context.dataDir, "android_keystore.properties"))
                runBlocking {
                    UserPreferencesRepository(context, EncryptedCredentialStore(context)).setHomeServerUrl(server.url("/").toString())
                }
                // A WorkManager of this test's own, whose work runs only when the test drives it.
                WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder()
                    .setWorkerFactory((context as SecureChatApplication).workerFactory).setExecutor(SynchronousExecutor()).build())
                try {
                    app.evaluate()
                } finally {
                    server.shutdown()
                }
            }
        }
    }

    companion object {
        const val USER_ID = "u1"
        const val NUMBER = "+491701234567"

        /** The longest a wait takes (wall time): what takes 15 s alone takes longer on a loaded machine. */
        const val WAIT_MS = 60_000L

        /**
         * On an Advent Sunday the login screen's start shows that Sunday's video over every screen once
         * (MainViewModel.checkAdventVideo); the app starts as after it was seen, whatever the date.
         */
        fun markTodaysAdventVideoSeen(context: Context) {
            val today = LocalDate.now()
            AdventSchedule.slotForDate(today)?.let { slot ->
                context.getSharedPreferences("lethe_app_prefs", Context.MODE_PRIVATE).edit().putBoolean("advent_seen_${today.year}_$slot", true).commit()
            }
        }
    }
}
