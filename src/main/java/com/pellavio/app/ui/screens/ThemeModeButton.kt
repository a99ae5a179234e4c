/*
 * Shows an edit-icon button that asks for the theme mode dialog by setting the shared flag to
 * true; it never clears the flag, leaving that to the state's owner.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

class ThemeModeButton(
    private val showThemeModeDialog: androidx.compose.runtime.MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = { showThemeModeDialog.value = true }) {
            Icon(Icons.Default.Edit, contentDescription = null)
        }
    }
}
