package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.pellavio.app.R

// Label of the password-reset button: confirm the code once it was sent, otherwise send it.
internal class LoginScreen18_2(
    private val awaitingCode: Boolean
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // awaitingCode is fixed per instance, so the label only changes when the caller builds a
        // new one.
        Text(
            if (awaitingCode) stringResource(R.string.login_password_reset_code_confirm) else "Code senden"
        )
    }
}
