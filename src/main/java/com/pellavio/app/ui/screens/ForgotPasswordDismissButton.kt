/*
 * A cancel button that writes to two caller-owned states. Clearing the error along with hiding the
 * dialog means a reopened dialog starts without a stale message.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

/** Dismisses the forgot-password dialog and clears its error. */
@Composable
private fun ForgotPasswordDismissButton(
    showForgotDialog: MutableState<Boolean>,
    forgotPasswordError: MutableState<String?>
) {
    // There are no keys, so the lambda is built once and reused on every recomposition.
    val onDismiss = remember {
        {
            showForgotDialog.value = false
            forgotPasswordError.value = null
        }
    }

    TextButton(onClick = onDismiss) {
        Text(stringResource(R.string.cancel))
    }
}
