/*
 * Shows ThemeModeIcon as a button; tapping sets the caller-owned showThemeModeDialog state to true
 * and never clears it.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ThemeModeIconButton(showThemeModeDialog: MutableState<Boolean>) {
    IconButton(onClick = { showThemeModeDialog.value = true }) {
        ThemeModeIcon()
    }
}
