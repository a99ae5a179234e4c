package com.pellavio.app

import com.pellavio.app.ui.checkAndShowNearbyProfilePrompt
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.pellavio.app.data.local.UserEntity

// Nearby profile prompt + auto-open Contacts if stranded on Login.
internal suspend fun nearbyProfilePromptEffect(
    activity: MainActivity,
    navController: NavHostController,
    currentUserState: State<UserEntity?>,
    pendingDeepLinkState: State<Pair<String, String>?>
) {
    // Auto-navigate to Contacts if user is logged in but stuck on Login
    if (currentUserState.value != null && pendingDeepLinkState.value == null) {
        val currentRoute = navController.currentBackStackEntry?.destination?.route
        // The login fallback runs only with no pending deep link. The deep-link handler does its
        // own contacts navigation and pops login itself.
        if (currentRoute == "login") {
            navController.navigate("contacts") {
                popUpTo("login") { inclusive = true }
            }
        }
    }
    // Check nearby profile prompt
    if (currentUserState.value != null) {
        // The prompt check runs whenever a user is present, whether or not navigation happened
        // above.
        activity.viewModel.checkAndShowNearbyProfilePrompt()
    }
}
