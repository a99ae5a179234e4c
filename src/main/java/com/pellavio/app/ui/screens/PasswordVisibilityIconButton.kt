/*
 * Icon button that inverts the shared password-visibility flag on each click.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Passwort-Sichtbarkeit umschalten. */
@Composable
fun PasswordVisibilityIconButton(isPasswordVisible: MutableState<Boolean>) {
    IconButton(onClick = { isPasswordVisible.value = !isPasswordVisible.value }) {
        // The icon receives the same state object.
        PasswordVisibilityIcon(isPasswordVisible)
    }
}
