/*
 * Dismiss button for the cast-device dialog: a click only writes false into the caller-owned flag
 * passed in.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun CastDeviceDialogDismissButton(showCastDeviceDialog: MutableState<Boolean>) {
    TextButton(onClick = { showCastDeviceDialog.value = false }) {
        Text("Schliessen")
    }
}
