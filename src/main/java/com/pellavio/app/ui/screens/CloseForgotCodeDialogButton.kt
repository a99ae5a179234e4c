/*
 * Provides a text button that closes the reset-code dialog by clearing the caller-owned visibility
 * flag that the dialog reads.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

@Composable
private fun CloseForgotCodeDialogButton(
    showForgotCodeDialog: MutableState<Boolean>,
) {
    TextButton(
        onClick = { showForgotCodeDialog.value = false }
    ) {
        Text(stringResource(R.string.generic_close_button_text))
    }
}
