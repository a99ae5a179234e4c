/*
 * Renders the device authorization request screen for one request, passing it both the shared view
 * model and the activity itself; when the screen reports done, this entry is popped off the back
 * stack.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pellavio.app.ui.screens.DeviceAuthRequestScreen

/** Shows DeviceAuthRequestScreen for the entry's "requestId" argument. */
class DeviceAuthRequestRoute(
    private val mainActivity: MainActivity,
    private val navController: NavHostController
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
                // A missing requestId ends composition here, so the screen is not shown.
                val requestId = entry.arguments?.getString("requestId") ?: return
                DeviceAuthRequestScreen(
                    requestId   = requestId,
                    viewModel   = mainActivity.viewModel,
                    activity    = mainActivity,
                    onDone      = { navController.popBackStack() }
                )
            }

}
