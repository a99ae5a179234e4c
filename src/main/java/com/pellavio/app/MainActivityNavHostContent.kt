/*
 * Builds the main activity's navigation graph and draws it inside the scaffold padding. Calling
 * the object with the inner padding first picks a start route from a saved onboarding flag. It
 * then builds one remembered builder lambda that registers every route and its arguments, hands it
 * to a NavHost, and draws an advent video overlay above the host. The constructor values are
 * captured once and passed on to the per-route screen functions. Those functions receive the
 * activity, the controller and, for some routes, state holders or theme values, but never the
 * parsed route arguments.
 */
package com.pellavio.app

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.pellavio.app.data.local.UserEntity
import com.pellavio.app.data.local.UserPreferences
import com.pellavio.app.ui.screens.AdventVideoOverlay

/**
 * Navigation host of the main activity content.
 */
internal class MainActivityNavHostContent(
    private val context: Context,
    private val navController: NavHostController,
    private val activity: MainActivity,
    private val preferences: State<UserPreferences>,
    private val currentUser: State<UserEntity?>,
    private val customBarColor: Color?,
    private val isDarkTheme: Boolean,
    private val customBackgroundColor: Color?,
    private val globalChatBgPickerLauncher: ManagedActivityResultLauncher<String, Uri?>
) {
    /**
     * Declared as an operator so the owner can call an instance like a composable function, for
     * example content(innerPadding). All of the body runs in that caller's composition.
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // Nach dem ersten Onboarding startet die Navigation beim Login.
        val startDestination = remember {
            // The remember call has no keys, so the flag is read once while this call stays in the
            // composition and later writes do not move the start route. A missing flag reads as
            // false. On a first launch the start route is "onboarding"; once the flag is stored as
            // true, a fresh composition starts at "login".
            if (context.getSharedPreferences("lethe_startup", Context.MODE_PRIVATE).getBoolean("onboarding_shown", false)) "login" else "onboarding"
        }

        // Padding is applied first and the same insets are then marked as consumed, so screens
        // that handle window insets do not add the system bar space a second time. TopStart only
        // affects children that do not fill the box.
        Box(
            modifier = Modifier.padding(innerPadding).consumeWindowInsets(innerPadding),
            contentAlignment = Alignment.TopStart
        ) {
        // The builder is remembered against all nine constructor values, so recompositions hand
        // NavHost the same lambda until one of them changes. preferences and currentUser are State
        // holders, which are compared as objects. A change to the preference or user value they
        // hold therefore does not rebuild the graph, and screens given the holder read the current
        // value through it.
        val navHostBuilder: NavGraphBuilder.() -> Unit = remember(context, navController, activity, preferences, currentUser, customBarColor, isDarkTheme, customBackgroundColor, globalChatBgPickerLauncher) { {
        // Onboarding is the only route given the plain Context instead of the activity.
        composable("onboarding") { onboardingScreen(context, navController) }
        composable("login") { loginScreen(activity, navController) }
        composable("share_target") { shareTargetScreen(activity, navController) }
        composable("freunde_werben") { inviteFriendsScreen(activity, navController) }
        composable("contact_import") { contactImportScreen(activity, navController) }
        composable("contacts") { contactsScreen(activity, navController) }
        composable("games") { gamesScreen(activity, navController) }
        composable("games_singleplayer") { gamesSingleplayerScreen(activity, navController) }
        composable("jump_or_die") { jumpOrDieScreen(activity, navController) }
        composable("pinball") { pinballScreen(activity, navController) }
        composable("pinball_solo") { pinballSoloScreen(activity, navController) }
        composable("jump_or_die_solo") { jumpOrDieSoloScreen(activity, navController) }
        composable("tilt_n_drop") { tiltNDropScreen(activity, navController) }
        composable("sketch_n_check_lobby") { sketchNCheckLobbyScreen(activity, navController) }
        // This screen receives only the controller.
        composable("pay_for_creator") { payForCreatorScreen(navController) }
        composable("blocked_users") { blockedUsersScreen(activity, navController) }
        composable("support") { supportScreen(activity, navController) }
        composable("age_verification") { ageVerificationScreen(activity, navController) }
        composable("coins") { coinsScreen(activity, navController) }
        composable("devices") { devicesScreen(activity, navController) }
        // The State holder is passed rather than its value, so the screen sees later preference
        // changes without a new graph.
        composable("dating") { datingScreen(activity, navController, preferences) }

        // Creator-Tools und Inhaltsverwaltung
        composable("creator_dashboard") {
            creatorDashboardScreen(
                activity,
                navController
            )
        }
        composable("creator_stripe_payout") {
            creatorStripePayoutScreen(
                activity,
                navController
            )
        }
        composable("creator_add_article") {
            creatorAddArticleScreen(
                activity,
                navController
            )
        }

        // Sparks-Routen
        composable("spark_stats") { sparkStatsScreen(activity, navController) }
        composable("content_editor") {
            contentEditorScreen(
                activity,
                navController
            )
        }
        composable("content_editor_spark") {
            contentEditorSparkScreen(
                activity,
                navController
            )
        }

        // 3D-Vollbildvorschau
        composable(
            route = "fullscreen_3d/{encodedUrl}/{filename}?textureUrl={textureUrl}",
            arguments = listOf(
                navArgument("encodedUrl") { type = NavType.StringType },
                navArgument("filename") { type = NavType.StringType },
                navArgument("textureUrl") { type = NavType.StringType; defaultValue = "" }
            )
        ) {
            // encodedUrl and filename are required path segments, so a value containing a slash
            // would not match this route. textureUrl is an optional query argument with a default,
            // so "fullscreen_3d/a/model" matches without it.
            fullscreen3dScreen(
                navController
            )
        }

        // Inhalteverwaltung
        composable("content_editor/{contentId}") {
            // This pattern differs from "content_editor" above by its path segment:
            // "content_editor" opens the plain editor, and "content_editor/42" matches here.
            // contentId has no declared argument, so it is treated as a string.
            contentEditorByIdScreen(
                activity,
                navController
            )
        }
        composable(
            "spark_editor?videoUri={videoUri}",
            arguments = listOf(navArgument("videoUri") { type = NavType.StringType; nullable = true; defaultValue = null })
        ) {
            // videoUri is nullable with a null default, so a bare "spark_editor" matches and
            // leaves the argument null.
            sparkEditorScreen(
                activity,
                navController
            )
        }
        composable(
            "spark_editor_multi?uris={uris}",
            arguments = listOf(navArgument("uris") { type = NavType.StringType; nullable = true; defaultValue = null })
        ) {
            // uris is a single string argument, so several URIs must reach the screen packed into
            // that one value.
            sparkEditorMultiScreen(
                activity,
                navController
            )
        }
        composable(
            "sparks_sound/{sparkId}",
            arguments = listOf(navArgument("sparkId") { type = NavType.StringType })
        ) {
            // sparkId is a required path segment; "sparks_sound" alone does not match this route.
            sparksSoundScreen(
                activity,
                navController
            )
        }
        // Inhalte-Vollansicht
        composable("content_view/{contentId}") {
            // Besides the activity and controller, the full content view gets the preference
            // holder.
            contentViewScreen(
                activity,
                navController,
                preferences
            )
        }
        // Geraete-Autorisierung
        composable("device_auth/{requestId}") {
            // requestId is an undeclared path argument and is treated as a string, as in the two
            // approval routes below.
            deviceAuthScreen(
                activity,
                navController
            )
        }
        // Password reset approval
        composable("password_reset_approval/{requestId}") {
            // This pattern matches only with a requestId segment present.
            passwordResetApprovalScreen(
                activity,
                navController
            )
        }
        composable("nocturn_media_grant/{requestId}") {
            // This route follows the same single-segment pattern as the two routes above it.
            nocturnMediaGrantScreen(
                activity,
                navController
            )
        }

        // Livestreams
        composable("live_room/{creatorId}") {
            // creatorId is a path argument here and in the two livestream routes below. Each route
            // still needs its own prefix, so "live_room/5" cannot reach the settings or creator
            // screens.
            liveRoomScreen(
                activity,
                navController
            )
        }
        composable("livestream_settings/{creatorId}") {
            livestreamSettingsScreen(
                activity,
                navController
            )
        }
        composable("creator_live/{creatorId}") {
            creatorLiveScreen(
                activity,
                navController
            )
        }

        // Dokument- und Code-Viewer
        composable("document_viewer") {
            documentViewerScreen(
                activity,
                navController
            )
        }
        composable("code_viewer") {
            codeViewerScreen(
                activity,
                navController
            )
        }

        // VIP
        composable("vip") { vipScreen(activity, navController) }

        // Sparks-Feed und Profile
        composable("sparks_feed") { sparksFeedScreen(activity, navController, preferences) }
        composable(
            "sparks_profile/{creatorId}",
            arguments = listOf(navArgument("creatorId") { type = NavType.StringType })
        ) {
            // creatorId is declared explicitly as a string, which gives the same type an
            // undeclared path argument would get.
            sparksProfileScreen(
                activity,
                navController
            )
        }

        // Status-Routen
        composable("statuses") { statusesScreen(activity, navController) }
        composable(
            "status_view/{statusId}",
            arguments = listOf(navArgument("statusId") { type = NavType.StringType })
        ) {
            // statusId is required; "status_view" without a segment matches nothing.
            statusViewScreen(
                activity,
                navController
            )
        }

        // Lethe Music Library
        composable(
            route = "music_library_details?url={url}&title={title}&artist={artist}",
            arguments = listOf(
                navArgument("url") { type = NavType.StringType; defaultValue = "" },
                navArgument("title") { type = NavType.StringType; defaultValue = "" },
                navArgument("artist") { type = NavType.StringType; defaultValue = "" }
            )
        ) {
            // All three query arguments have defaults, so any subset may be given. For example,
            // "music_library_details?title=X" matches, and url and artist fall back to their
            // defaults. Values holding '&' or '=' must be encoded, or the query is split wrongly.
            musicLibraryDetailsScreen(
                activity,
                navController
            )
        }

        composable("status_create") {
            // Status creation takes no arguments.
            statusCreateScreen(
                activity,
                navController
            )
        }


        composable("nearby_profile") {
            // The nearby profile and detail routes below take no arguments.
            nearbyProfileScreen(
                activity,
                navController
            )
        }
        // Plain route, no arguments.
        composable("nearby_detail") { nearbyDetailScreen(activity, navController) }
        composable(
            "nearby_chat/{matchId}",
            arguments = listOf(
                navArgument("matchId") { type = NavType.StringType }
            )
        ) {
            // matchId is required, and the preference holder is passed through as in the other
            // chat screen.
            nearbyChatScreen(
                activity, navController, preferences
            )
        }
        composable(
            "chat/{chatId}?isGroup={isGroup}",
            arguments = listOf(
                navArgument("chatId") { type = NavType.StringType },
                navArgument("isGroup") { type = NavType.BoolType; defaultValue = false }
            )
        ) {
            // isGroup is parsed as a boolean with a false default. "chat/7" gives false, and
            // "chat/7?isGroup=true" gives true.
            chatScreen(
                activity, navController, preferences
            )
        }

        // Vollbild-Videoeditor
        composable(
            route = "chat_video_editor?uri={uri}&chatId={chatId}&isGroup={isGroup}",
            arguments = listOf(
                navArgument("uri") { type = NavType.StringType; defaultValue = "" },
                navArgument("chatId") { type = NavType.StringType },
                navArgument("isGroup") { type = NavType.BoolType; defaultValue = false }
            )
        ) { backStackEntry ->
            chatVideoEditorScreen(
                activity,
                navController
            )
        }
        // Live-Karten-Ansicht
        composable(
            route = "live_maps/{chatId}"
        ) {
            // chatId has no declared argument and is read as a string path segment.
            liveMapsScreen(activity, navController)
        }

        composable("settings/account") {
            // Both account routes use the "settings/" prefix but are separate literal patterns.
            settingsAccountScreen(activity, navController)
        }
        composable("settings/multi_account") {
            // Plain route, no arguments.
            settingsMultiAccountScreen(activity, navController)
        }
        composable(
            route = "creator_apply?startTab={startTab}",
            arguments = listOf(navArgument("startTab") { type = NavType.IntType; defaultValue = 0 })
        ) {
            // startTab is parsed as an integer with default 0. "creator_apply" gives 0, and
            // "creator_apply?startTab=2" gives 2.
            creatorApplyScreen(
                activity, navController
            )
        }

        composable("settings/privacy") {
            // This is the only route given both the user holder and the preference holder.
            settingsPrivacyScreen(activity, navController, currentUser, preferences)
        }

        composable("settings/design") {
            // The argument order here starts with the controller, unlike most calls in this graph.
            // The bar color, theme flag, background color and picker launcher are remember keys
            // above, so a change to any of them rebuilds the whole builder lambda.
            settingsDesignScreen(
                navController,
                activity,
                customBarColor,
                isDarkTheme,
                customBackgroundColor,
                globalChatBgPickerLauncher,
                preferences
            )
        }

        composable("settings/tor") {
            // The controller comes before the activity, as in the design screen.
            settingsTorScreen(
                navController,
                activity,
                preferences
            )
        }

        composable("settings/app_settings") {
            // The next three settings routes share this call shape and get the preference holder.
            settingsAppSettingsScreen(activity, navController, preferences)
        }

        composable("settings/audio") {
            // Plain route, no arguments.
            settingsAudioScreen(activity, navController, preferences)
        }

        composable("settings/decentralized") {
            // Plain route, no arguments.
            settingsDecentralizedScreen(activity, navController, preferences)
        }

        composable("settings/app_edit") {
            // Plain route, no arguments.
            settingsAppEditScreen(activity, navController, preferences)
        }

        composable("settings/info") {
            // The info screen and the log viewer below get only the controller.
            settingsInfoScreen(navController)
        }

        composable("log_viewer") {
            // Plain route, no arguments.
            logViewerScreen(navController)
        }

        // Plain route, no arguments.
        composable("family") { familyScreen(activity, navController) }

        // Benutzerprofil
        composable(
            "user_profile/{userId}",
            arguments = listOf(navArgument("userId") { type = NavType.StringType })
        ) {
            // userId is a required string path segment.
            userProfileScreen(
                activity,
                navController
            )
        }

        composable("incoming_call") {
            // Incoming calls take no route arguments.
            incomingCallScreen(
                activity, navController
            )
        }
        composable(
            "video_call/{partnerId}",
            arguments = listOf(navArgument("partnerId") { type = NavType.StringType })
        ) {
            // partnerId is required; the voice call route below uses the same argument with a
            // different prefix.
            videoCallScreen(
                activity, navController
            )
        }
        // Sprachanruf
        composable(
            "voice_call/{partnerId}",
            arguments = listOf(navArgument("partnerId") { type = NavType.StringType })
        ) {
            // Only the prefix separates this route from the video call pattern.
            voiceCallScreen(
                activity, navController
            )
        }

        composable("settings/notifications") {
            // The controller comes first in this argument order too.
            settingsNotificationsScreen(navController, activity, preferences)
        }
        // initialTab is an integer defaulting to 0; the fully qualified names resolve to the same
        // classes as the imports.
        composable("settings/backend?initialTab={initialTab}", arguments = listOf(androidx.navigation.navArgument("initialTab") { type = androidx.navigation.NavType.IntType; defaultValue = 0 })) {
            // The backend screen gets the user holder instead of preferences.
            settingsBackendScreen(
                navController,
                activity,
                currentUser
            )
        }

        composable("lethe_team_announcement") {
            // The user holder lets the screen see the current user as it changes.
            letheTeamAnnouncementScreen(
                activity,
                navController,
                currentUser
            )
        }

        composable("admin_user_management") {
            // The user holder is passed as in the announcement route.
            adminUserManagementScreen(
                activity,
                navController,
                currentUser
            )
        }

        // --- LETHE MUSIK LIBRARY ROUTES ---
        composable("my_music_library") { myMusicLibraryScreen(activity, navController) }
        composable("music_library_manage") {
            // Plain route, no arguments.
            musicLibraryManageScreen(
                activity,
                navController
            )
        }
        composable(
            route = "music_add_edit?trackId={trackId}",
            arguments = listOf(
                navArgument("trackId") { type = NavType.StringType; nullable = true; defaultValue = null }
            )
        ) {
            // trackId is nullable with a null default, so "music_add_edit" without a query matches
            // with a null trackId.
            musicAddEditScreen(
                activity,
                navController
            )
        }

        // Vollbild-Bildeditor
        composable(
            "image_editor?uri={uri}&chatId={chatId}&partnerId={partnerId}&caption={caption}",
            arguments = listOf(
                navArgument("uri") { type = NavType.StringType },
                navArgument("chatId") { type = NavType.StringType },
                navArgument("partnerId") { type = NavType.StringType },
                navArgument("caption") { type = NavType.StringType; nullable = true; defaultValue = null }
            )
        ) {
            // uri, chatId and partnerId are query arguments that are neither nullable nor given
            // defaults, so a route missing any of them does not match. caption may be left out and
            // is then null.
            imageEditorScreen(
                activity,
                navController
            )
        }
        } }
        // NavHost gets the remembered start route and builder, and fills the padded box.
        NavHost(
            navController = navController,
            startDestination = startDestination,
            modifier = Modifier.fillMaxSize(),
            builder = navHostBuilder
        )

        // Advent-Video-Overlay liegt ueber der Navigation.
        val activeAdvent by activity.viewModel.activeAdventVideo.collectAsState()
        // The overlay is composed only while the collected value is non-null. It comes after
        // NavHost in the same Box, so it draws on top of whatever screen is showing.
        activeAdvent?.let { overlay ->
            val dismissAdvent = remember(activity) { { activity.viewModel.dismissAdventVideo() } }
            // The dismiss lambda is remembered against the activity, so recompositions pass the
            // overlay the same instance, which calls dismissAdventVideo on the view model.
            AdventVideoOverlay(overlay, dismissAdvent)
        }
        }
    }
}
