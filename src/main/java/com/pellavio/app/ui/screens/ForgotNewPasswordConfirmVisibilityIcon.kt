/*
 * Draws the eye icon for the confirm-password field from the shared visibility flag.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ForgotNewPasswordConfirmVisibilityIcon(private val forgotNewPasswordConfirmVisible: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // A true flag shows VisibilityOff and false shows Visibility; contentDescription is null,
        // so screen readers announce no label for the icon.
        Icon(
            if (forgotNewPasswordConfirmVisible.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
            contentDescription = null,
        )
    }
}
