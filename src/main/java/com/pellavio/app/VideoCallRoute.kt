package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pellavio.app.ui.screens.VideoCallScreen
import android.media.projection.MediaProjectionManager

@Composable
fun AnimatedContentScope.VideoCallRoute(
    activity: MainActivity,
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    // A missing partnerId argument becomes an empty string, never null.
    val partnerId = backStackEntry.arguments?.getString("partnerId") ?: ""
    val vm = activity.viewModel
    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
    // Stops an active screen share, otherwise asks the system for screen capture permission
    val onToggleScreenShare: () -> Unit = remember(activity) {
        {
            // Read at click time, since this lambda is remembered once per activity and would
            // otherwise see stale state.
            if (activity.viewModel.isScreenSharing.value) {
                activity.viewModel.onStopScreenShare()
            } else {
                val mpm = activity.getSystemService(MediaProjectionManager::class.java)
                // Only starts the permission request; the result is delivered to
                // screenShareLauncher's callback. Without the system service nothing is requested.
                if (mpm != null) activity.screenShareLauncher.launch(mpm.createScreenCaptureIntent())
            }
        }
    }
    VideoCallScreen(
        partnerId, vm, onBack, onToggleScreenShare
    )
}
