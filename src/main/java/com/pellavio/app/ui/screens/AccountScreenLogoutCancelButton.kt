/*
 * Dismisses the logout confirmation by clearing the shared showLogoutDialog flag; onLogout is
 * never reached from this button, so nothing is logged out.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AccountScreenLogoutCancelButton(
    private val showLogoutDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = { showLogoutDialog.value = false }, content = TextButtonCancelLambda)
    }
}
