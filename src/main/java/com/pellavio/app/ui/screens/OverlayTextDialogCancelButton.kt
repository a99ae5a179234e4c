/*
 * A dialog button that closes the overlay-text dialog by setting the shared visibility flag to
 * false. It changes no other state.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class OverlayTextDialogCancelButton(private val showOverlayTextDialog: MutableState<Boolean>) {
  @Composable
  fun Content() {
    TextButton(onClick = { showOverlayTextDialog.value = false }) {
      Text("Abbrechen")
    }
  }
}
