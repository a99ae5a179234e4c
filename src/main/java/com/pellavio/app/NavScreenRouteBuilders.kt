package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pellavio.app.data.local.UserEntity
import com.pellavio.app.data.local.UserPreferences
import com.pellavio.app.ui.screens.AdminUserManagementScreen
import com.pellavio.app.ui.screens.ChatScreen
import com.pellavio.app.ui.screens.ContentViewScreen
import com.pellavio.app.ui.screens.LetheTeamAnnouncementScreen
import com.pellavio.app.ui.screens.MusicLibraryManageScreen
import com.pellavio.app.ui.screens.MyMusicLibraryScreen
import com.pellavio.app.ui.screens.NearbyListScreen
import com.pellavio.app.ui.screens.NearbyMatchChatScreen
import com.pellavio.app.ui.screens.SparksFeedScreen
import java.net.URLEncoder

// Builders of the destinations (other than settings) that have no route wrapper: they read the
// entry's arguments and call the screen directly, the way the wrappers do.

// ── Chat ────────────────────────────────────────────────────────────────

/** One-to-one or group chat; `isGroup` is false when the route leaves it out. */
@Composable
internal fun AnimatedContentScope.chatScreen(
    activity: MainActivity,
    navController: NavHostController,
    preferences: State<UserPreferences>,
) {
    val entry = destinationEntry()
    // Without a chat id there is nothing to show.
    val chatId = entry.arguments?.getString("chatId") ?: return
    val isGroup = entry.arguments?.getBoolean("isGroup") ?: false
    ChatScreen(
        chatId = chatId,
        isGroup = isGroup,
        viewModel = activity.viewModel,
        userPrefs = preferences,
        navController = navController,
        onBack = { navController.popBackStack() },
    )
}

// ── Inhalte ─────────────────────────────────────────────────────────────

@Composable
internal fun AnimatedContentScope.contentViewScreen(
    activity: MainActivity,
    navController: NavHostController,
    preferences: State<UserPreferences>,
) {
    val contentId = destinationEntry().arguments?.getString("contentId") ?: return
    ContentViewScreen(
        contentId = contentId,
        viewModel = activity.viewModel,
        userPrefs = preferences,
        navController = navController,
        onBack = { navController.popBackStack() },
    )
}

// ── Nearby ──────────────────────────────────────────────────────────────

/**
 * Nearby list. A profile tap loads that profile into the view model before `nearby_detail` shows
 * it, so the detail route needs no argument.
 */
@Composable
internal fun AnimatedContentScope.datingScreen(
    activity: MainActivity,
    navController: NavHostController,
    preferences: State<UserPreferences>,
) {
    NearbyListScreen(
        viewModel = activity.viewModel,
        userPrefs = preferences,
        onNavigateToProfile = { navController.navigate("nearby_profile") },
        onNavigateToNearbyDetail = { _ -> navController.navigate("nearby_detail") },
        onNavigateToNearbyChat = { matchId -> navController.navigate("nearby_chat/$matchId") },
    )
}

@Composable
internal fun AnimatedContentScope.nearbyChatScreen(
    activity: MainActivity,
    navController: NavHostController,
    preferences: State<UserPreferences>,
) {
    val matchId = destinationEntry().arguments?.getString("matchId") ?: return
    NearbyMatchChatScreen(
        matchId = matchId,
        viewModel = activity.viewModel,
        onNavigateBack = { navController.popBackStack() },
        onOpenProfile = { navController.navigate("nearby_profile") },
        // The title has already loaded the partner's profile when it reports the tap.
        onMatchClick = { _ -> navController.navigate("nearby_detail") },
        fontScale = preferences.value.fontSize,
        onNavigateToTiltNDrop = { navController.navigate("tilt_n_drop") },
    )
}

// ── Sparks ──────────────────────────────────────────────────────────────

/**
 * Sparks feed. The spark editor hands a processed spark back through this entry's saved state
 * ("processed_spark_*"); it is uploaded once and the keys are cleared again.
 */
@Composable
internal fun AnimatedContentScope.sparksFeedScreen(
    activity: MainActivity,
    navController: NavHostController,
    preferences: State<UserPreferences>,
) {
    val entry = destinationEntry()
    val processedSparkUri = entry.savedStateString("processed_spark_uri")
    val processedSparkTitle = entry.savedStateString("processed_spark_title")
    val processedSparkDesc = entry.savedStateString("processed_spark_description")
    val processedSparkCategory = entry.savedStateString("processed_spark_category")
    val processedSoundOriginId = entry.savedStateString("processed_spark_sound_origin_id")
    val processedMusicTitle = entry.savedStateString("processed_spark_music_title")
    val processedMusicArtist = entry.savedStateString("processed_spark_music_artist")
    val processedMusicCoverUrl = entry.savedStateString("processed_spark_music_cover_url")
    LaunchedEffect(processedSparkUri.value) {
        uploadProcessedSpark(
            processedSparkUri = processedSparkUri,
            entry = entry,
            activity = activity,
            processedSoundOriginId = processedSoundOriginId,
            processedMusicTitle = processedMusicTitle,
            processedMusicArtist = processedMusicArtist,
            processedMusicCoverUrl = processedMusicCoverUrl,
            processedSparkTitle = processedSparkTitle,
            processedSparkCategory = processedSparkCategory,
            processedSparkDesc = processedSparkDesc,
        )
    }
    SparksFeedScreen(
        viewModel = activity.viewModel,
        userPrefs = preferences,
        navController = navController,
        onNavigateBack = { navController.popBackStack() },
    )
}

/** A string in the entry's saved state, as State that follows later changes of the key. */
@Composable
private fun NavBackStackEntry.savedStateString(key: String): State<String?> {
    val handle = savedStateHandle
    return remember(handle, key) { handle.getStateFlow<String?>(key, null) }.collectAsState()
}

// ── Musik ───────────────────────────────────────────────────────────────

@Composable
internal fun AnimatedContentScope.myMusicLibraryScreen(activity: MainActivity, navController: NavHostController) {
    MyMusicLibraryScreen(
        viewModel = activity.viewModel,
        onBack = { navController.popBackStack() },
        // Encoded like the status viewer does, so '&' or '=' cannot split the query.
        onOpenDetails = { link, title, artist ->
            val encodedLink = URLEncoder.encode(link, "UTF-8")
            val encodedTitle = URLEncoder.encode(title ?: "", "UTF-8")
            val encodedArtist = URLEncoder.encode(artist ?: "", "UTF-8")
            navController.navigate("music_library_details?url=$encodedLink&title=$encodedTitle&artist=$encodedArtist")
        },
    )
}

/** Admin-Verwaltung der Musikbibliothek; Anlegen ohne und Bearbeiten mit Track-Id. */
@Composable
internal fun AnimatedContentScope.musicLibraryManageScreen(activity: MainActivity, navController: NavHostController) {
    MusicLibraryManageScreen(
        viewModel = activity.viewModel,
        onBack = { navController.popBackStack() },
        onNavigateToAddEdit = { trackId ->
            navController.navigate(if (trackId == null) "music_add_edit" else "music_add_edit?trackId=$trackId")
        },
    )
}

// ── Admin ───────────────────────────────────────────────────────────────

@Composable
internal fun AnimatedContentScope.letheTeamAnnouncementScreen(
    activity: MainActivity,
    navController: NavHostController,
    currentUser: State<UserEntity?>,
) {
    LetheTeamAnnouncementScreen(
        viewModel = activity.viewModel,
        currentUser = currentUser,
        onBack = { navController.popBackStack() },
    )
}

@Composable
internal fun AnimatedContentScope.adminUserManagementScreen(
    activity: MainActivity,
    navController: NavHostController,
    currentUser: State<UserEntity?>,
) {
    AdminUserManagementScreen(
        viewModel = activity.viewModel,
        currentUser = currentUser,
        onBack = { navController.popBackStack() },
    )
}
