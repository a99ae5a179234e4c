/*
 * Shows the onboarding screen and, on completion, records in private preferences that onboarding
 * was shown before moving to login.
 */
package com.pellavio.app

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pellavio.app.ui.screens.OnboardingScreen

internal class OnboardingDestination(
    private val context: Context,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
            // popUpTo with inclusive removes the onboarding entry itself, so pressing Back on
            // login cannot return to onboarding.
            OnboardingScreen(onComplete = {
                context.getSharedPreferences("lethe_startup", Context.MODE_PRIVATE)
                    .edit().putBoolean("onboarding_shown", true).apply()
                navController.navigate("login") { popUpTo("onboarding") { inclusive = true } }
            })
        }
    }
