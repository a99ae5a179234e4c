/*
 * Shows an icon button that toggles the shared new-password visibility state.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ForgotNewPasswordVisibilityButton(private val forgotNewPasswordVisible: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // Each click inverts the flag; the icon below reads the same state and recomposes.
        IconButton(onClick = { forgotNewPasswordVisible.value = !forgotNewPasswordVisible.value }) {
            ForgotNewPasswordVisibilityIcon(forgotNewPasswordVisible)()
        }
    }
}
