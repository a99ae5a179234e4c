package com.pellavio.app.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Returns the button as a composable lambda, so the caller decides where it is placed.
 */
private fun navigateBackButtonContent(
    onNavigateBack: () -> Unit,
): @Composable () -> Unit = {
    // Icon content comes from the compiler-generated singleton lambdas of the screen
    IconButton(
        onClick = onNavigateBack,
        content = `ComposableSingletons$AgeVerificationScreenKt`.`lambda-2`,
    )
}
