/*
 * Hides the info dialog by clearing the shared showInfoDialog flag; this button never touches the
 * draft text, so nothing is saved.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AccountScreenInfoCancelButton(
    private val showInfoDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = { showInfoDialog.value = false }, content = TextButtonCancelLambda)
    }
}
