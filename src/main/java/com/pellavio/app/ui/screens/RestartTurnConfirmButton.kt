/*
 * Renders the confirm button of the TURN restart dialog in the theme's error colour.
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

@Composable
internal fun RestartTurnConfirmButton(
    onRestartTurnServer: () -> Unit,
    showRestartTurnConfirm: MutableState<Boolean>
) {
    Button(
        onClick = {
            onRestartTurnServer()
            showRestartTurnConfirm.value = false
        },
        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
    ) { Text(stringResource(id = R.string.restart_turn_server)) }
}
