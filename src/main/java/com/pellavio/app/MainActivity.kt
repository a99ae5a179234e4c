package com.pellavio.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.core.content.IntentCompat
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.pellavio.app.contacts.LetheContactsIntegration
import com.pellavio.app.data.local.ThemeMode
import com.pellavio.app.data.local.UserEntity
import com.pellavio.app.data.local.UserPreferences
import com.pellavio.app.push.IrisBridge
import com.pellavio.app.push.PushTransport
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.PendingShare
import com.pellavio.app.ui.screens.VideoCapabilityMonitor
import com.pellavio.app.ui.theme.SecureChatTheme
import com.pellavio.app.ui.updateChatBackgroundUri
import com.pellavio.app.ui.utils.BiometricHelper
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.io.File
import java.security.MessageDigest

/**
 * Die einzige Activity der App: hostet die Compose-Oberfläche (Theme, Bottom-Bar und NavHost)
 * und die app-weiten Effekte (Deep Links, Anruf-Navigation, Sitzungsablauf, App-Sperre,
 * Push-Dienst-Wahl).
 *
 * Von außen kommen zwei Arten von Intents an: Teilen aus anderen Apps (ACTION_SEND /
 * ACTION_SEND_MULTIPLE) landet als ausstehendes Teilen im ViewModel und öffnet `share_target`;
 * Benachrichtigungen und Shortcuts tragen einen Deep Link (Typ und Id als Extras), der als
 * `pendingDeepLink` im ViewModel auf die Anmeldung wartet und dann von DeepLinkNavigation
 * abgearbeitet wird.
 */
@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    /** Shared by every route; scoped to this activity. */
    val viewModel: MainViewModel by ViewModelLazy(
        MainViewModel::class,
        ViewModelStoreProvider(this),
        ViewModelFactoryProvider(this),
        ViewModelCreationExtrasProvider(null, this),
    )

    /**
     * Asks for screen capture in a video call; a granted capture is handed to the view model,
     * which starts sharing the screen.
     */
    val screenShareLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val data = result.data
            if (result.resultCode == RESULT_OK && data != null) {
                viewModel.onStartScreenShare(data)
            }
        }

    /** Biometric prompt of the app lock. */
    val biometricHelper: BiometricHelper by lazy { BiometricHelper(this) }

    /** Set by a share intent; the next composition with a logged-in user opens `share_target`. */
    private var pendingShareNavigation by mutableStateOf(false)

    /** Pending spark sound saved across a recreation of the activity, see [restorePendingSound]. */
    private var savedPendingSound: MainViewModel.PendingSoundData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        pendingShareNavigation = savedInstanceState?.getBoolean(STATE_PENDING_SHARE_NAVIGATION) == true && viewModel.pendingShare.value != null
        savedPendingSound = savedInstanceState?.getBundle(STATE_PENDING_SOUND)?.let { b ->
            MainViewModel.PendingSoundData(
                soundOriginSparkId = b.getString(KEY_SOUND_ORIGIN_SPARK_ID),
                musicTitle = b.getString(KEY_MUSIC_TITLE),
                musicArtist = b.getString(KEY_MUSIC_ARTIST),
                musicCoverUrl = b.getString(KEY_MUSIC_COVER_URL),
            )
        }
        // After a recreation the intent has already been handled once.
        if (savedInstanceState == null) handleIntent(intent)

        setContent {
            val preferences = viewModel.userPrefs.collectAsState()
            val currentUser = viewModel.currentUser.collectAsState()
            val prefs = preferences.value
            val isDarkTheme = when (prefs.themeMode) {
                ThemeMode.LIGHT -> false
                ThemeMode.DARK -> true
                ThemeMode.SYSTEM -> isSystemInDarkTheme()
            }
            // 0 stands for "no own colour" (the theme's colour).
            val customBarColor = prefs.barColor.takeIf { it != 0 }?.let { Color(it) }
            val customBackgroundColor = prefs.backgroundColor.takeIf { it != 0 }?.let { Color(it) }
            SecureChatTheme(
                darkTheme = isDarkTheme,
                primaryColor = Color(prefs.primaryColor),
                accentColor = Color(prefs.accentColor),
                barColor = customBarColor,
                backgroundColor = customBackgroundColor,
            ) {
                MainContent(preferences, currentUser, isDarkTheme, customBarColor, customBackgroundColor)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        viewModel.setAppInForeground(true)
    }

    override fun onStop() {
        viewModel.setAppInForeground(false)
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_PENDING_SHARE_NAVIGATION, pendingShareNavigation)
        (viewModel.pendingSoundData.value ?: savedPendingSound)?.let { sound ->
            outState.putBundle(STATE_PENDING_SOUND, Bundle().apply {
                putString(KEY_SOUND_ORIGIN_SPARK_ID, sound.soundOriginSparkId)
                putString(KEY_MUSIC_TITLE, sound.musicTitle)
                putString(KEY_MUSIC_ARTIST, sound.musicArtist)
                putString(KEY_MUSIC_COVER_URL, sound.musicCoverUrl)
            })
        }
    }

    /**
     * Puts the spark sound chosen before a recreation of the activity (e.g. after the system
     * ended the process while a picker was open) back into the view model, unless the view model
     * already holds one. The saved copy is used only once.
     */
    fun restorePendingSound() {
        val saved = savedPendingSound ?: return
        savedPendingSound = null
        if (viewModel.pendingSoundData.value == null) viewModel.setPendingSoundData(saved)
    }

    // ── Compose-Oberfläche ───────────────────────────────────────────────

    @Composable
    private fun MainContent(
        preferences: State<UserPreferences>,
        currentUser: State<UserEntity?>,
        isDarkTheme: Boolean,
        customBarColor: Color?,
        customBackgroundColor: Color?,
    ) {
        val activity = this
        val navController = rememberNavController()
        val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route
        // Until the NavHost has set its graph there is no current route, and nothing may
        // navigate yet.
        val graphReady = currentRoute != null
        val user = currentUser.value

        val globalChatBgPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) storeGlobalChatBackground(uri)
        }

        // ── Bottom-Bar ──
        val isCompact = LocalConfiguration.current.screenWidthDp < COMPACT_WIDTH_DP
        val hiddenNavItems = preferences.value.hiddenNavItems
        val chatBadgeCount = viewModel.unreadChatCount.collectAsState()
        val hasUnseenStatuses = viewModel.hasUnseenStatuses.collectAsState()
        val incomingLikes = viewModel.incomingLikes.collectAsState()
        val nearbyBadgeCount = remember { derivedStateOf { incomingLikes.value.size } }

        Box(Modifier.fillMaxSize()) {
            Scaffold(
                containerColor = MaterialTheme.colorScheme.background,
                bottomBar = {
                    BottomBar(
                        isCompact = isCompact,
                        bottomBarRoutes = BOTTOM_BAR_ROUTES,
                        currentRoute = currentRoute,
                        mainActivity = activity,
                        navController = navController,
                        showNearby = "dating" !in hiddenNavItems,
                        showCreator = user?.isCreator == true && "creator_dashboard" !in hiddenNavItems,
                        showSparks = "sparks_feed" !in hiddenNavItems,
                        showVip = "vip" !in hiddenNavItems,
                        chatBadgeCount = chatBadgeCount,
                        hasUnseenStatuses = hasUnseenStatuses,
                        nearbyBadgeCount = nearbyBadgeCount,
                    )()
                },
            ) { innerPadding ->
                MainActivityNavHostContent(
                    context = activity,
                    navController = navController,
                    activity = activity,
                    preferences = preferences,
                    currentUser = currentUser,
                    customBarColor = customBarColor,
                    isDarkTheme = isDarkTheme,
                    customBackgroundColor = customBackgroundColor,
                    globalChatBgPickerLauncher = globalChatBgPickerLauncher,
                )(innerPadding)
            }

            NavigationEffects(navController, currentRoute, graphReady, currentUser)
            val isAppLocked = viewModel.isAppLocked.collectAsState()
            // Dialogs open in windows of their own, above the lock screen, so they wait for the
            // unlock.
            if (!isAppLocked.value) PushTransportDialogs(user)
            if (!isAppLocked.value) com.pellavio.app.ui.screens.HandshakeRenewDialog(viewModel)
            AppLock(isAppLocked)
        }

        // ── Videofähigkeit des Geräts ──
        val videoCapabilityMonitor = remember { VideoCapabilityMonitor(applicationContext) }
        DisposableEffect(videoCapabilityMonitor) { VideoCapabilityDisposable(videoCapabilityMonitor) }
        val isLocalVideoCapable = videoCapabilityMonitor.isLocalVideoCapable.collectAsState()
        LaunchedEffect(isLocalVideoCapable.value) { localVideoCapabilityUpdater(activity, isLocalVideoCapable) }
    }

    /** App-wide navigation: deep links, calls, session expiry, shares and the start after login. */
    @Composable
    private fun NavigationEffects(
        navController: NavHostController,
        currentRoute: String?,
        graphReady: Boolean,
        currentUser: State<UserEntity?>,
    ) {
        val activity = this
        val loggedIn = currentUser.value != null
        val pendingDeepLink = viewModel.pendingDeepLink.collectAsState()
        val incomingCall = viewModel.incomingCall.collectAsState()
        val activeCallPartnerId = viewModel.activeCallPartnerId.collectAsState()
        val activeCallType = viewModel.activeCallType.collectAsState()

        // A deep link waits until a user is logged in and the graph exists.
        LaunchedEffect(pendingDeepLink.value, loggedIn, graphReady) {
            if (graphReady) deepLinkNavigation(activity, navController, activity, pendingDeepLink, currentUser)
        }
        LaunchedEffect(currentUser.value?.userId, pendingDeepLink.value, currentRoute == "login") {
            nearbyProfilePromptEffect(activity, navController, currentUser, pendingDeepLink)
        }
        LaunchedEffect(activeCallPartnerId.value, activeCallType.value, loggedIn, graphReady) {
            activeCallRouteEffect(navController, activeCallPartnerId, currentUser, activeCallType)
        }
        LaunchedEffect(incomingCall.value, loggedIn) {
            incomingCallWindowEffect(activity, navController, incomingCall, currentUser)
        }
        // The collectors navigate on every event, so they start only once the graph exists.
        LaunchedEffect(graphReady) { if (graphReady) openIncomingCallCollector(activity, navController) }
        LaunchedEffect(graphReady) { if (graphReady) sessionExpiryObserver(activity, navController) }
        LaunchedEffect(currentUser.value?.userId) {
            if (currentUser.value != null) MainActivityDatingLoadEffect(activity)(this)
        }
        // A share opens share_target once a user is logged in and the login screen is left.
        LaunchedEffect(pendingShareNavigation, loggedIn, currentRoute) {
            if (pendingShareNavigation && loggedIn && currentRoute != null &&
                currentRoute != "login" && currentRoute != "onboarding"
            ) {
                pendingShareNavigation = false
                navController.navigate("share_target") { launchSingleTop = true }
            }
        }
    }

    /**
     * After login: the one-time choice of the push transport where FCM is available, and the hint
     * on the Iris companion app while Lethe has to keep its own background connection.
     */
    @Composable
    private fun PushTransportDialogs(user: UserEntity?) {
        var showPushChoice by remember { mutableStateOf(false) }
        // null: hidden; otherwise the dialog's existingInstall flag.
        var irisInfoExistingInstall by remember { mutableStateOf<Boolean?>(null) }
        LaunchedEffect(user?.userId) {
            if (user == null) return@LaunchedEffect
            if (PushTransport.isFcmSupported(this@MainActivity) && !PushTransport.hasChosen(this@MainActivity)) {
                showPushChoice = true
            } else if (needsIrisPushInfo()) {
                irisInfoExistingInstall = true
            }
        }
        if (showPushChoice) {
            PushTransportChoiceDialog(onConfirm = { mode ->
                showPushChoice = false
                PushTransport.setMode(this, mode)
                viewModel.registerIrisToken()
                if (needsIrisPushInfo()) irisInfoExistingInstall = false
            })
        }
        irisInfoExistingInstall?.let { existingInstall ->
            IrisPushInfoDialog(existingInstall = existingInstall, onDismiss = {
                irisInfoExistingInstall = null
                startupPrefs().edit().putBoolean(KEY_IRIS_PUSH_INFO_SHOWN, true).apply()
            })
        }
    }

    /** Iris mode without the Iris app (so the built-in service runs) and the hint not yet shown. */
    private fun needsIrisPushInfo(): Boolean =
        !PushTransport.isFcmMode(this) && !IrisBridge.isIrisInstalled(this) &&
            !startupPrefs().getBoolean(KEY_IRIS_PUSH_INFO_SHOWN, false)

    private fun startupPrefs() = getSharedPreferences(STARTUP_PREFS, Context.MODE_PRIVATE)

    /**
     * App lock: while the view model reports the app as locked, the lock screen covers everything
     * and the biometric prompt opens; the PIN is the fallback. Back leaves the app instead of
     * navigating behind the lock.
     */
    @Composable
    private fun AppLock(isAppLocked: State<Boolean>) {
        val activity = this
        val showAppLockPinInput = remember { mutableStateOf(false) }
        val appLockPinEntry = remember { mutableStateOf("") }
        val appLockPinError = remember { mutableStateOf(false) }
        LaunchedEffect(isAppLocked.value) {
            promptAppUnlock(activity, activity, isAppLocked, showAppLockPinInput, appLockPinEntry, appLockPinError)
        }
        if (isAppLocked.value) {
            BackHandler { moveTaskToBack(true) }
            AppLockScreen(
                showAppLockPinInput = showAppLockPinInput,
                appLockPinEntry = appLockPinEntry,
                appLockPinError = appLockPinError,
                onRetryBiometric = {
                    promptAppUnlock(activity, activity, isAppLocked, showAppLockPinInput, appLockPinEntry, appLockPinError)
                },
                onSubmitPin = { pin ->
                    if (viewModel.verifyAppLockPin(pin)) {
                        showAppLockPinInput.value = false
                        appLockPinEntry.value = ""
                        appLockPinError.value = false
                        viewModel.unlockApp()
                    } else {
                        appLockPinEntry.value = ""
                        appLockPinError.value = true
                    }
                },
            )
        }
    }

    // ── Intents ──────────────────────────────────────────────────────────

    private fun handleIntent(intent: Intent?) {
        if (intent == null) return
        // Reopened from the recents list: the old intent was handled when it first arrived.
        if (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0) return
        when (intent.action) {
            Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE -> handleShareIntent(intent)
            else -> handleDeepLinkIntent(intent)
        }
    }

    /**
     * Text and/or files shared from another app become the view model's pending share;
     * `share_target` then lets the user pick the recipients. A text that comes with files is
     * their caption.
     */
    private fun handleShareIntent(intent: Intent) {
        val uris: List<Uri> = if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
            IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java).orEmpty()
        } else {
            listOfNotNull(IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java))
        }
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)?.takeIf { it.isNotBlank() }
        if (uris.isEmpty() && text == null) return
        viewModel.setPendingShare(PendingShare(uris = uris, mimeType = intent.type, text = text))
        pendingShareNavigation = true
    }

    /**
     * Notification and shortcut intents carry a deep link (type and optional id). Types that
     * name a target need the id; a link without one is dropped, since it could not be opened.
     */
    private fun handleDeepLinkIntent(intent: Intent) {
        // A call row of ours tapped in the Contacts app opens its data uri instead.
        LetheContactsIntegration.callDeepLink(this, intent)?.let { (userId, type) -> return viewModel.setPendingDeepLink(userId, type) }
        val type = intent.getStringExtra(NotificationHelper.EXTRA_DEEP_LINK_TYPE) ?: return
        val extra = intent.getStringExtra(NotificationHelper.EXTRA_DEEP_LINK_EXTRA)?.takeIf { it.isNotBlank() }
        if (extra == null && type !in DEEP_LINK_TYPES_WITHOUT_ID) return
        // Tapping a call notification takes over the call the push left in the call store.
        if (type == "incoming_call") lifecycleScope.launch { viewModel.adoptCallFromStore() }
        viewModel.setPendingDeepLink(extra.orEmpty(), type)
    }

    /**
     * Copies the picked chat background into app storage, since the picker grants access to the
     * image only for a while, and stores it as the global chat background. Older copies are
     * removed; the new file gets a new name so image caches do not show the old one.
     */
    private fun storeGlobalChatBackground(uri: Uri) {
        lifecycleScope.launch {
            val stored = withContext(Dispatchers.IO) {
                try {
                    val dir = File(filesDir, CHAT_BACKGROUND_DIR).apply { mkdirs() }
                    val target = File(dir, "global_${System.currentTimeMillis()}.jpg")
                    contentResolver.openInputStream(uri)?.use { input ->
                        target.outputStream().use { output -> input.copyTo(output) }
                    } ?: return@withContext null
                    dir.listFiles { f -> f.name.startsWith("global_") && f != target }?.forEach { it.delete() }
                    Uri.fromFile(target).toString()
                } catch (e: Exception) {
                    Timber.w(e, "Chat-Hintergrund konnte nicht übernommen werden")
                    null
                }
            }
            if (stored != null) {
                viewModel.updateChatBackgroundUri(stored)
            } else {
                Toast.makeText(this@MainActivity, "Bild konnte nicht geladen werden", Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object {
        /** Below this window width (dp) the layout counts as compact and shows the bottom bar. */
        private const val COMPACT_WIDTH_DP = 600

        private const val STARTUP_PREFS = "lethe_startup"
        private const val KEY_IRIS_PUSH_INFO_SHOWN = "iris_push_info_shown"
        private const val CHAT_BACKGROUND_DIR = "chat_backgrounds"

        private const val STATE_PENDING_SOUND = "pending_sound"
        private const val STATE_PENDING_SHARE_NAVIGATION = "pending_share_navigation"
        private const val KEY_SOUND_ORIGIN_SPARK_ID = "sound_origin_spark_id"
        private const val KEY_MUSIC_TITLE = "music_title"
        private const val KEY_MUSIC_ARTIST = "music_artist"
        private const val KEY_MUSIC_COVER_URL = "music_cover_url"

        /** Deep-link types DeepLinkNavigation opens without an id. */
        private val DEEP_LINK_TYPES_WITHOUT_ID = setOf(
            "incoming_call", "backend_support", "support", "backend_applications", "creator_apply",
            "nearby_questions", "nearby_profile_setup", "statuses", "spark_view",
        )

        /**
         * Geräte-Fingerprint aus Hardware-Merkmalen und Bildschirmmaßen, als SHA-256 in Hex.
         * Breite und Höhe werden sortiert, damit die Drehung des Geräts ihn nicht ändert.
         */
        fun buildFingerprint(screenWidth: Int, screenHeight: Int, screenDensity: Float): String {
            val raw = listOf(
                Build.MANUFACTURER,
                Build.BRAND,
                Build.MODEL,
                Build.DEVICE,
                Build.PRODUCT,
                Build.HARDWARE,
                Build.BOARD,
                Build.SUPPORTED_ABIS.joinToString(","),
                "${minOf(screenWidth, screenHeight)}x${maxOf(screenWidth, screenHeight)}",
                screenDensity.toString(),
            ).joinToString("|")
            return MessageDigest.getInstance("SHA-256")
                .digest(raw.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        }
    }
}
