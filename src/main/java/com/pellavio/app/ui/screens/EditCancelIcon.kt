/*
 * Draws a 16 dp icon driven by the shared editing flag: a red close icon while editing and a grey
 * edit icon otherwise, with a matching content description.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
private fun EditCancelIcon(isEditing: MutableState<Boolean>) {
    // All three properties read isEditing.value during composition, so the icon recomposes when
    // the caller flips the state; this composable only reads it and never writes it.
    Icon(
        imageVector = if (isEditing.value) Icons.Default.Close else Icons.Default.Edit,
        contentDescription = if (isEditing.value) "Abbrechen" else "Bearbeiten",
        modifier = Modifier.size(16.dp),
        tint = Color(if (isEditing.value) 0xFFFF5555 else 0xFFAAAAAA)
    )
}
