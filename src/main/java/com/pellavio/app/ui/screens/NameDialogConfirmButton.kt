/*
 * The confirm button of the name dialog hands a non-blank name to onUpdateName and then closes the
 * dialog.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun NameDialogConfirmButton(
    newName: MutableState<String>,
    showNameDialog: MutableState<Boolean>,
    onUpdateName: (String) -> Unit
) {
    Button(
        onClick = {
            if (newName.value.isNotBlank()) {
                // Trimming happens only after the blank check, so " Ana " is sent as "Ana".
                onUpdateName(newName.value.trim())
                showNameDialog.value = false
            }
        },
        enabled = newName.value.isNotBlank()
    ) {
        Text("Ändern")
    }
}
