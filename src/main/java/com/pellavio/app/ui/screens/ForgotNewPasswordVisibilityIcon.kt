/*
 * Draws the eye icon for the new-password field from the shared visibility flag.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ForgotNewPasswordVisibilityIcon(private val forgotNewPasswordVisible: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // A true flag selects VisibilityOff and false selects Visibility; with a null
        // contentDescription the icon carries no spoken label.
        Icon(
            if (forgotNewPasswordVisible.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
            contentDescription = null,
        )
    }
}
