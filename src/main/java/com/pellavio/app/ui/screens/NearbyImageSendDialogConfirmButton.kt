/*
 * Renders a confirm button that hands the currently selected mode string to onConfirm.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun NearbyImageSendDialogConfirmButton(
    onConfirm: (String) -> Unit,
    selectedMode: MutableState<String>
) {
    // The state is read when the click happens, so the latest radio choice is the one passed on.
    Button(onClick = { onConfirm(selectedMode.value) }) {
        Text("Senden")
    }
}
