/*
 * Shows a German "close" text button that hides the cast status dialog by setting the caller's
 * flag to false.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Komponente dient zur Darstellung der Statusdialog-schließen Button UI. */
@Composable
internal fun CastStatusDialogDismissButton(showCastStatusDialog: MutableState<Boolean>) {
    // Writing false into the shared state recomposes its readers, which hides the dialog.
    TextButton(onClick = { showCastStatusDialog.value = false }, content = { Text("Schließen") })
}
