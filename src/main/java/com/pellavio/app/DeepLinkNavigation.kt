/*
 * Takes one pending deep link, a pair of an extra value and a type, once a user is signed in, and
 * turns it into navigation, a call start or a media player launch. Most branches first go to
 * contacts while popping login off the back stack, then push their own screen on top, so back
 * leads to contacts. Branches guarded by extra?.let or an extra null check do nothing when extra
 * is null, while the default branch still opens contacts.
 */
package com.pellavio.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.pellavio.app.data.local.UserEntity

// Deep link pending navigation.
internal suspend fun deepLinkNavigation(
    activity: MainActivity,
    navController: NavHostController,
    context: Context,
    pendingDeepLinkState: State<Pair<String, String>?>,
    currentUserState: State<UserEntity?>
) {
    // Returns at once when nothing is pending; the pair destructures as (extra, type), with the
    // payload first and the kind second.
    val deepLink = pendingDeepLinkState.value ?: return
    val (extra, type) = deepLink
    // Returning here leaves the link pending, so a later call after sign-in can still act on it.
    currentUserState.value ?: return  // Wait for login
    // The link is cleared before the when, so it is dropped even for types that do nothing, such
    // as incoming_call, and for branches skipped because the extra is null.
    activity.viewModel.clearPendingDeepLink()
    when (type) {
        "incoming_call" -> { /* Nothing to navigate */ }
        "backend_support" -> {
            // popUpTo login inclusive removes login from the back stack, and launchSingleTop
            // avoids stacking a second contacts entry; most branches below repeat this block.
            navController.navigate("contacts") {
                popUpTo("login") { inclusive = true }
                launchSingleTop = true
            }
            // This is pushed over contacts, so back returns there; this branch and
            // backend_applications differ only in the initialTab argument, 3 versus 4.
            navController.navigate("settings/backend?initialTab=3")
        }
        "support" -> {
            navController.navigate("contacts") {
                popUpTo("login") { inclusive = true }
                launchSingleTop = true
            }
            navController.navigate("support")
        }
        "backend_applications" -> {
            navController.navigate("contacts") {
                popUpTo("login") { inclusive = true }
                launchSingleTop = true
            }
            navController.navigate("settings/backend?initialTab=4")
        }
        "creator_apply" -> {
            navController.navigate("contacts") {
                popUpTo("login") { inclusive = true }
                launchSingleTop = true
            }
            // Deep-link directly into tab index 1.
            navController.navigate("creator_apply?startTab=1")
        }
        "nearby_questions", "nearby_profile_setup" -> {
            // Open nearby profile screen
            navController.navigate("contacts") {
                popUpTo("login") { inclusive = true }
                launchSingleTop = true
            }
            navController.navigate("nearby_profile")
        }
        "nearby_chat" -> {
            // Inside let, it is the non-null extra; with a null extra, neither contacts nor the
            // chat opens.
            extra?.let {
                navController.navigate("contacts") {
                    popUpTo("login") { inclusive = true }
                    launchSingleTop = true
                }
                navController.navigate("nearby_chat/$it")
            }
        }
        // ── Statuses ─────────────────────────────────────────────────────
        "statuses" -> {
            navController.navigate("contacts") {
                popUpTo("login") { inclusive = true }
                launchSingleTop = true
            }
            // Mark the status tab as seen
            activity.viewModel.markStatusTabSeen()
            // launchSingleTop keeps a repeated link from stacking a second statuses screen, and
            // restoreState brings back any state saved earlier for that destination.
            navController.navigate("statuses") {
                launchSingleTop = true
                restoreState = true
            }
        }
        // ── Sparks ───────────────────────────────────────────────────────
        "spark_view" -> {
            navController.navigate("contacts") {
                popUpTo("login") { inclusive = true }
                launchSingleTop = true
            }
            navController.navigate("sparks_feed") {
                launchSingleTop = true
                restoreState = true
            }
        }
        // ── Content items ────────────────────────────────────────────────
        "content_view" -> {
            extra?.let {
                navController.navigate("contacts") {
                    popUpTo("login") { inclusive = true }
                    launchSingleTop = true
                }
                // launchSingleTop here reuses a content_view entry already on top instead of
                // stacking another.
                navController.navigate("content_view/$it") {
                    launchSingleTop = true
                }
            }
        }
        // ── Device authorization ────────────────────────────────────────
        "device_auth" -> {
            extra?.let {
                navController.navigate("contacts") {
                    popUpTo("login") { inclusive = true }
                    launchSingleTop = true
                }
                navController.navigate("device_auth/$it")
            }
        }
        // ── Password Reset Approval ─────────────────────────────────────
        "password_reset_approval" -> {
            extra?.let {
                navController.navigate("contacts") {
                    popUpTo("login") { inclusive = true }
                    launchSingleTop = true
                }
                navController.navigate(
                    "password_reset_approval/$it"
                )
            }
        }
        // ── Nocturn media access grant ───────────────────────────────────────
        "nocturn_media_grant" -> {
            extra?.let {
                navController.navigate("contacts") {
                    popUpTo("login") { inclusive = true }
                    launchSingleTop = true
                }
                navController.navigate("nocturn_media_grant/$it")
            }
        }
        // ── Media player playlist import ─────────────────────────────────
        "media_player_playlist" -> {
            if (extra != null) {
                // openWithPlaylistId returns whether the player opened; only false triggers the
                // browser fallback, and neither path navigates inside the app.
                val opened = MediaPlayerLauncher.openWithPlaylistId(context, extra)
                if (!opened) {
                    // Player could not be opened — open setup page in browser
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://app.example/cast_mediaplayer.html")
                        )
                    )
                }
            }
        }
        // ── Group chat ──────────────────────────────────────────────────
        "group_chat" -> {
            extra?.let {
                navController.navigate("contacts") {
                    popUpTo("login") { inclusive = true }
                    launchSingleTop = true
                }
                // This is the same chat route as the default branch plus isGroup=true, so extra
                // "g1" gives "chat/g1?isGroup=true".
                navController.navigate("chat/$it?isGroup=true")
            }
        }
        // ── Contact call notifications ──────────────────────────────────
        // Starts the call directly instead of opening a chat with that id.
        "contact_voice_call", "contact_video_call" -> {
            extra?.let {
                navController.navigate("contacts") {
                    popUpTo("login") { inclusive = true }
                    launchSingleTop = true
                }
                // type can only be one of the two call types here, so this check alone picks voice
                // over video; no call route is pushed in this branch.
                if (type == "contact_voice_call") {
                    activity.viewModel.startVoiceCall(it)
                } else {
                    activity.viewModel.startVideoCall(it)
                }
            }
        }
        else -> {
            // Default: open chat
            navController.navigate("contacts") {
                popUpTo("login") { inclusive = true }
                launchSingleTop = true
            }
            // Unlike the guarded branches, an unknown type reaches contacts even with a null
            // extra; type "x" with extra "abc" ends at "chat/abc" over contacts.
            if (extra != null) {
                navController.navigate("chat/$extra")
            }
        }
    }
}
