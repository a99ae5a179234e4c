/*
 * Builds the settings destinations of the navigation graph. Each builder takes the activity, the
 * navigation controller and the preference State, and most hand the activity's shared view model
 * straight to their screen. Back navigation is always a single popBackStack. The app-settings hub
 * moves forward by navigating to plain string routes such as "settings/design", and the other
 * builders in this file render those routes. The design and app-edit builders write preferences
 * through coroutines launched in a scope tied to the destination's composition, and the design
 * builder also turns colour picks into updater objects bound to the activity.
 */
package com.pellavio.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import com.pellavio.app.data.local.AppTheme
import com.pellavio.app.data.local.UserEntity
import com.pellavio.app.data.local.UserPreferences
import com.pellavio.app.push.PushTransport
import com.pellavio.app.ui.MainViewModelApplyPresetBlue
import com.pellavio.app.ui.MainViewModelApplyPresetDark
import com.pellavio.app.ui.resetBackgroundColor
import com.pellavio.app.ui.resetBarColor
import com.pellavio.app.ui.resetToWhatsAppColors
import com.pellavio.app.ui.screens.AppEditScreen
import com.pellavio.app.ui.screens.AppSettingsScreen
import com.pellavio.app.ui.screens.AudioSettingsScreen
import com.pellavio.app.ui.screens.DecentralizedSettingsScreen
import com.pellavio.app.ui.screens.DesignScreen
import com.pellavio.app.ui.screens.NotificationSettingsScreen
import com.pellavio.app.ui.screens.PrivacyScreen
import com.pellavio.app.ui.screens.TorSettingsScreen
import com.pellavio.app.ui.setAvatarSizeMultiplier
import com.pellavio.app.ui.setFontSize
import com.pellavio.app.ui.setHiddenNavItems
import com.pellavio.app.ui.theme.defaultBackgroundColor
import com.pellavio.app.ui.theme.defaultBarColor
import com.pellavio.app.ui.theme.topBarTitleColor
import com.pellavio.app.ui.updateAppTheme
import com.pellavio.app.ui.updateChatBackgroundUri
import com.pellavio.app.ui.updateThemeMode
import kotlinx.coroutines.launch

// Builders of the settings destinations that have no route wrapper of their own: they call the
// settings screens directly. The preferences arrive as State, so a screen reads the latest values
// without the NavHost graph being rebuilt.

@Composable
internal fun AnimatedContentScope.settingsPrivacyScreen(
    activity: MainActivity,
    navController: NavHostController,
    currentUser: State<UserEntity?>,
    preferences: State<UserPreferences>,
) {
    // The current user is passed as State as well, so the screen sees a login or profile change
    // without this builder recomposing; back pops exactly one entry, returning to the hub that
    // navigated here.
    PrivacyScreen(
        viewModel = activity.viewModel,
        currentUser = currentUser,
        userPrefs = preferences,
        onNavigateBack = { navController.popBackStack() },
    )
}

/**
 * Design settings. The colour choices go through the *ColorUpdater callbacks to the view model;
 * bar and background show the theme's own colour while no custom colour is set.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AnimatedContentScope.settingsDesignScreen(
    navController: NavHostController,
    activity: MainActivity,
    customBarColor: Color?,
    isDarkTheme: Boolean,
    customBackgroundColor: Color?,
    globalChatBgPickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    preferences: State<UserPreferences>,
) {
    // Reading preferences.value during composition subscribes this builder to preference changes,
    // so every stored colour or size comes back through here and DesignScreen is recomposed with
    // the new values.
    val prefs = preferences.value
    // This scope belongs to the destination's composition. View-model calls launched from the
    // callbacks below are cancelled if the user leaves the design page before they finish.
    val scope = rememberCoroutineScope()
    val viewModel = activity.viewModel
    // remember(activity) keeps one updater instance across recompositions, so DesignScreen
    // receives the same callback object each time. A new one is only built if a different activity
    // is passed in.
    val onPrimaryColorChange = remember(activity) { PrimaryColorUpdater(activity) }
    val onAccentColorChange = remember(activity) { AccentColorUpdater(activity) }
    val onBarColorChange = remember(activity) { BarColorUpdater(activity) }
    val onBackgroundColorChange = remember(activity) { BackgroundColorUpdater(activity) }
    val onBubbleColorChange = remember(activity) { BubbleColorUpdater(activity) }
    val onBubbleColor2Change = remember(activity) { BubbleColor2Updater(activity) }
    // Scaffold measures the top bar and hands the remaining insets to the content lambda as
    // padding. That padding is forwarded as contentPadding, so the design controls are not drawn
    // under the bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.design_title)) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        // The auto-mirrored arrow flips to point right in right-to-left layouts. A
                        // tap pops one entry, like the back callbacks of the other settings
                        // builders.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    navigationIconContentColor = MaterialTheme.colorScheme.onSurface,
                    titleContentColor = topBarTitleColor(),
                ),
            )
        },
    ) { padding ->
        DesignScreen(
            appTheme = prefs.appTheme,
            onAppThemeChange = { viewModel.updateAppTheme(it) },
            bubbleColor = Color(prefs.bubbleColor),
            partnerBubbleColor = Color(prefs.bubbleColorPartner),
            bubbleColor2 = Color(prefs.bubbleColor2),
            partnerBubbleColor2 = Color(prefs.bubbleColorPartner2),
            // "" is stored for "no background image".
            chatBackgroundUri = prefs.chatBackgroundUri.ifBlank { null },
            onChatBackgroundUriChange = { uri -> scope.launch { viewModel.updateChatBackgroundUri(uri) } },
            onPickCustomChatBackground = { globalChatBgPickerLauncher.launch("image/*") },
            themeMode = prefs.themeMode,
            onThemeModeChange = { viewModel.updateThemeMode(it) },
            primaryColor = Color(prefs.primaryColor),
            onPrimaryColorChange = onPrimaryColorChange,
            accentColor = Color(prefs.accentColor),
            onAccentColorChange = onAccentColorChange,
            isGlossy = prefs.appTheme == AppTheme.GLOSSY_MORPH,
            onBubbleColorChange = onBubbleColorChange,
            onBubbleColor2Change = onBubbleColor2Change,
            onPartnerBubbleColorChange = PartnerBubbleColorUpdater(activity),
            onPartnerBubbleColor2Change = PartnerBubbleColor2Updater(activity),
            barColor = customBarColor ?: defaultBarColor(isDarkTheme),
            // null stands for the theme's own colour, like the reset button.
            onBarColorChange = { color ->
                if (color != null) onBarColorChange(color) else scope.launch { viewModel.resetBarColor() }
            },
            onBarColorReset = { scope.launch { viewModel.resetBarColor() } },
            backgroundColor = customBackgroundColor ?: defaultBackgroundColor(isDarkTheme),
            onBackgroundColorChange = { color ->
                if (color != null) onBackgroundColorChange(color) else scope.launch { viewModel.resetBackgroundColor() }
            },
            onBackgroundColorReset = { scope.launch { viewModel.resetBackgroundColor() } },
            focusBorderColor = Color(prefs.focusBorderColor),
            focusBorderColor2 = Color(prefs.focusBorderColor2),
            onFocusBorderColorChange = FocusBorderColorUpdater(activity),
            onFocusBorderColor2Change = FocusBorderColor2Updater(activity),
            fontSizeMultiplier = prefs.fontSize,
            onFontSizeChange = { scope.launch { viewModel.setFontSize(it) } },
            avatarSizeMultiplier = prefs.avatarSize,
            onAvatarSizeChange = { scope.launch { viewModel.setAvatarSizeMultiplier(it) } },
            onResetToWhatsAppColors = { scope.launch { viewModel.resetToWhatsAppColors() } },
            onApplyPresetDark = { scope.launch { MainViewModelApplyPresetDark(viewModel).run() } },
            onApplyPresetBlue = { scope.launch { MainViewModelApplyPresetBlue(viewModel).run() } },
            contentPadding = padding,
        )
    }
}

/**
 * Tor settings read the preference State themselves and persist through the shared view model, so
 * this builder only supplies the back action.
 */
@Composable
internal fun AnimatedContentScope.settingsTorScreen(
    navController: NavHostController,
    activity: MainActivity,
    preferences: State<UserPreferences>,
) {
    // The State object, not its value, is passed, so this builder does not recompose when Tor
    // settings change.
    TorSettingsScreen(
        viewModel = activity.viewModel,
        userPrefs = preferences,
        onNavigateBack = { navController.popBackStack() },
    )
}

/**
 * App settings: the hub of the other settings pages. The push transport can only be chosen where
 * FCM is available; a change re-registers the push token on the new transport.
 */
@Composable
internal fun AnimatedContentScope.settingsAppSettingsScreen(
    activity: MainActivity,
    navController: NavHostController,
    preferences: State<UserPreferences>,
) {
    // The FCM availability check runs once per activity instance, not on every recomposition
    // caused by a preference change. Its result is passed unchanged as pushChoiceAvailable.
    val pushChoiceAvailable = remember(activity) { PushTransport.isFcmSupported(activity) }
    // Each forward callback pushes a new entry on top of the hub, so the back action of the target
    // screen returns here. In onPushTransportChange the mode is stored before registerIrisToken
    // runs, so the registration already sees the new transport.
    AppSettingsScreen(
        viewModel = activity.viewModel,
        userPrefs = preferences,
        onNavigateBack = { navController.popBackStack() },
        pushChoiceAvailable = pushChoiceAvailable,
        onPushTransportChange = { mode ->
            PushTransport.setMode(activity, mode)
            activity.viewModel.registerIrisToken()
        },
        onNavigateToNotifications = { navController.navigate("settings/notifications") },
        onNavigateToAudio = { navController.navigate("settings/audio") },
        onNavigateToMyMusic = { navController.navigate("my_music_library") },
        onNavigateToDesign = { navController.navigate("settings/design") },
        onNavigateToPrivacy = { navController.navigate("settings/privacy") },
        onNavigateToTor = { navController.navigate("settings/tor") },
        onNavigateToDecentralized = { navController.navigate("settings/decentralized") },
        onNavigateToAppEdit = { navController.navigate("settings/app_edit") },
        onNavigateToMultiAccount = { navController.navigate("settings/multi_account") },
        onNavigateToFamily = { navController.navigate("family") },
        onNavigateToLogViewer = { navController.navigate("log_viewer") },
    )
}

/**
 * Audio settings follow the same pattern as Tor: the screen owns reading and writing through the
 * view model, and this builder supplies only the back action.
 */
@Composable
internal fun AnimatedContentScope.settingsAudioScreen(
    activity: MainActivity,
    navController: NavHostController,
    preferences: State<UserPreferences>,
) {
    // Reached from the hub's onNavigateToAudio callback through the "settings/audio" route.
    AudioSettingsScreen(
        viewModel = activity.viewModel,
        userPrefs = preferences,
        onNavigateBack = { navController.popBackStack() },
    )
}

/**
 * Reached through "settings/decentralized" from the hub; like the other thin builders, it leaves
 * all preference handling to the screen.
 */
@Composable
internal fun AnimatedContentScope.settingsDecentralizedScreen(
    activity: MainActivity,
    navController: NavHostController,
    preferences: State<UserPreferences>,
) {
    // The preference State is passed through unchanged so the screen reads the current values
    // itself.
    DecentralizedSettingsScreen(
        viewModel = activity.viewModel,
        userPrefs = preferences,
        onNavigateBack = { navController.popBackStack() },
    )
}

/**
 * Customising the bottom bar: which of the hideable tabs ([HIDEABLE_NAV_ITEMS]) are hidden. Chats
 * and Status always stay visible.
 */
@Composable
internal fun AnimatedContentScope.settingsAppEditScreen(
    activity: MainActivity,
    navController: NavHostController,
    preferences: State<UserPreferences>,
) {
    // setHiddenNavItems is launched in this composition-bound scope. A change still pending when
    // the page is left is cancelled with it.
    val scope = rememberCoroutineScope()
    // AppEditScreen gets no view model. It receives only the hideable tabs, the current hidden
    // selection read from preferences.value and a callback that stores the whole new selection.
    // Once the view model stores that selection, the preference change recomposes this builder and
    // the screen shows the update.
    AppEditScreen(
        hideableNavItems = HIDEABLE_NAV_ITEMS,
        hiddenNavItems = preferences.value.hiddenNavItems,
        onHiddenNavItemsChange = { items -> scope.launch { activity.viewModel.setHiddenNavItems(items) } },
        onNavigateBack = { navController.popBackStack() },
    )
}

/**
 * Notification settings are reached from the hub's onNavigateToNotifications callback through the
 * "settings/notifications" route.
 */
@Composable
internal fun AnimatedContentScope.settingsNotificationsScreen(
    navController: NavHostController,
    activity: MainActivity,
    preferences: State<UserPreferences>,
) {
    // As with audio and Tor, the screen reads the preference State and writes through the view
    // model; only back navigation is wired here.
    NotificationSettingsScreen(
        viewModel = activity.viewModel,
        userPrefs = preferences,
        onNavigateBack = { navController.popBackStack() },
    )
}
