/*
 * Commits the info draft: on click it trims the text, so "  hi  " becomes "hi", passes the result
 * to onUpdateInfo, then clears the dialog's visibility flag.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AccountScreenInfoSaveButton(
    private val onUpdateInfo: (String) -> Unit,
    private val newInfo: MutableState<String>,
    private val showInfoDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Button(
            onClick = {
                onUpdateInfo(newInfo.value.trim())
                showInfoDialog.value = false
            },
            content = ButtonSaveLambda,
        )
    }
}
