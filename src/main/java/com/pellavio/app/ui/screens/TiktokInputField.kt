/*
 * Renders a single-line outlined text field bound to newVal. It displays newVal.value and copies
 * each edit back into it, so the draft username lives in that shared MutableState rather than in
 * the field itself.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pellavio.app.R

internal class TiktokInputField(private val newVal: MutableState<String>) {
    @Composable
    operator fun invoke() {
        OutlinedTextField(
            value = newVal.value,
            onValueChange = remember {
                { it: String ->
                    newVal.value = it
                }
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.account_social_username_label)) },
            singleLine = true,
            shape = RoundedCornerShape(12.dp)
        )
    }
}
