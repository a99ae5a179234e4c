/*
 * Single-line text field for a new name that reads and writes the caller's MutableState, so the
 * caller owns the typed value.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun NewNameField(newName: MutableState<String>) {
    // The delegate read subscribes this composable to newName, so each write from onValueChange
    // recomposes the field with the new text.
    val name by newName
    OutlinedTextField(
        value = name,
        onValueChange = { newName.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Neuer Name") },
        singleLine = true,
        shape = RoundedCornerShape(12.dp)
    )
}
