/*
 * Renders a full-width outlined text field bound two-way to a shared description state: it shows
 * the state's current value and writes each edit straight back into it.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

internal class GroupDescriptionField(
    private val editedGroupDesc: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        OutlinedTextField(
            value = editedGroupDesc.value,
            onValueChange = remember(editedGroupDesc) { { editedGroupDesc.value = it } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.group_description)) },
            maxLines = 6,
            minLines = 3
        )
    }
}
