/*
 * A text button that only closes the name dialog by setting showNameDialog to false; it never sees
 * the typed name.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun NameDialogCancelButton(
    showNameDialog: MutableState<Boolean>
) {
    TextButton(onClick = { showNameDialog.value = false }) {
        Text("Abbrechen")
    }
}
