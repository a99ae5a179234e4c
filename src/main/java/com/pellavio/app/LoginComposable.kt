/*
 * Shows the login screen. On successful login it replaces the login destination with "contacts"
 * and then asks the shared view model to check for an advent video.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pellavio.app.ui.screens.LoginScreen

class LoginComposable(
    private val activity: MainActivity,
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val viewModel = activity.viewModel
        val onLoginSuccess: () -> Unit = remember(navController, activity) {
            {
                navController.navigate("contacts") {
                    // inclusive = true also removes "login" itself from the back stack, so
                    // pressing back from contacts cannot return to the login screen.
                    popUpTo("login") { inclusive = true }
                }
                // Runs after navigate has been called and reads the view model through activity;
                // because remember is keyed on activity, a new activity instance gets a fresh
                // callback.
                activity.viewModel.checkAdventVideo()
            }
        }
        LoginScreen(viewModel, onLoginSuccess)
    }
}
