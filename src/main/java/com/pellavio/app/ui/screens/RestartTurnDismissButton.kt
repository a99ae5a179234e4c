/*
 * Renders a cancel text button for the TURN restart confirmation. It only sets the shared flag to
 * false, hiding the dialog without calling any restart.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

@Composable
internal fun RestartTurnDismissButton(showRestartTurnConfirm: MutableState<Boolean>) {
    TextButton(onClick = { showRestartTurnConfirm.value = false }) {
        Text(stringResource(id = R.string.cancel))
    }
}
