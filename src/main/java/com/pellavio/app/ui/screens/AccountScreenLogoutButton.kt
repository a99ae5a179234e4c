/*
 * Confirms logout with a button tinted in the theme's error color; clicking it clears
 * showLogoutDialog and invokes the optional onLogout callback.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

/**
 * onLogout may be null; in that case the ?.invoke does nothing, and a click only closes the dialog
 * without logging out.
 */
internal class AccountScreenLogoutButton(
    private val onLogout: (() -> Unit)?,
    private val showLogoutDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The dialog is hidden before the callback runs, so it is already closed during logout.
        Button(
            onClick = {
                showLogoutDialog.value = false
                onLogout?.invoke()
            },
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
            content = { Text(stringResource(R.string.account_logout_confirm)) },
        )
    }
}
