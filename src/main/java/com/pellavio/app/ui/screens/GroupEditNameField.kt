/*
 * Single-line, full-width text field bound both ways to editedGroupName, writing each edit
 * straight back into that state.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun GroupEditNameField(editedGroupName: MutableState<String>) {
    OutlinedTextField(
        value          = editedGroupName.value,
        onValueChange  = { editedGroupName.value = it },
        label          = chatScreenLambda191,
        singleLine     = true,
        modifier       = Modifier.fillMaxWidth()
    )
}
