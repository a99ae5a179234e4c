/*
 * Voice call destination passing the route's partner id, the activity's shared view model and a
 * pop-back action to VoiceCallScreen.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pellavio.app.ui.screens.VoiceCallScreen

@Composable
fun AnimatedContentScope.VoiceCallRoute(
    activity: MainActivity,
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    // A missing arguments bundle or partnerId key yields an empty id rather than null.
    val partnerId = backStackEntry.arguments?.getString("partnerId") ?: ""
    val vm = activity.viewModel
    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
    VoiceCallScreen(partnerId, vm, onBack)
}
