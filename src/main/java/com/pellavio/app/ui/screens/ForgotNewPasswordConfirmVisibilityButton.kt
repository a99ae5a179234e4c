/*
 * Shows an icon button that toggles the shared confirm-password visibility state.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ForgotNewPasswordConfirmVisibilityButton(private val forgotNewPasswordConfirmVisible: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = {
            forgotNewPasswordConfirmVisible.value = !forgotNewPasswordConfirmVisible.value
        }) {
            // Passing the same state object lets the icon recompose when the click flips it.
            ForgotNewPasswordConfirmVisibilityIcon(forgotNewPasswordConfirmVisible)()
        }
    }
}
