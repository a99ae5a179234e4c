/*
 * Renders a single-line outlined text field bound both ways to the newLink state. It displays the
 * current value and pushes every edit back, so the save button, which holds the same state object,
 * reads whatever was last typed.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pellavio.app.R

/**
 * The caller creates and owns newLink; this class only reads and writes it, so the draft outlives
 * each recomposition of the field.
 */
internal class AccountScreenLinksField(
    private val newLink: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // The setter writes raw input, spaces included. Trimming is left to the save action.
        OutlinedTextField(
            value = newLink.value,
            onValueChange = { newLink.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.account_link_label)) },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
        )
    }
}
