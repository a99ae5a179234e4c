/*
 * Renders the password reset device approval screen for one request, giving it both the shared
 * view model and the activity itself, and completion pops this entry.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pellavio.app.ui.screens.PasswordResetDeviceApprovalScreen

/** Shows PasswordResetDeviceApprovalScreen for the entry's "requestId" argument. */
class PasswordResetDeviceApprovalRoute(
    private val mainActivity: MainActivity,
    private val navController: NavHostController
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
                // If the entry lacks a requestId, the composable returns before it draws the
                // screen.
                val requestId = entry.arguments?.getString("requestId") ?: return
                PasswordResetDeviceApprovalScreen(
                    requestId   = requestId,
                    viewModel   = mainActivity.viewModel,
                    activity    = mainActivity,
                    onDone      = { navController.popBackStack() }
                )
            }

}
