/*
 * Renders a text button that moves the user from the email reset dialog to the code dialog. One
 * click sets the email dialog flag false and the code dialog flag true, and both flags are states
 * owned by the caller.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

internal class ForgotCodeTextButton(
    private val showEmailResetDialog: MutableState<Boolean>,
    private val showForgotCodeDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                showEmailResetDialog.value = false
                showForgotCodeDialog.value = true
            },
            content = { Text(stringResource(R.string.login_reset_no_code)) },
        )
    }
}
