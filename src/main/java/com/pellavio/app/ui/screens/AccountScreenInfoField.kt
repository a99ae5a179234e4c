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
 * Multiline input for the info dialog, bound to the shared draft. The save action reads the same
 * draft.
 */
internal class AccountScreenInfoField(
    private val newInfo: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // The setter stores raw input, spaces and newlines included. Trimming happens only when
        // the draft is saved. The field shows at least two lines and grows to at most five.
        OutlinedTextField(
            value = newInfo.value,
            onValueChange = { newInfo.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.account_info_dialog_label)) },
            maxLines = 5,
            minLines = 2,
            shape = RoundedCornerShape(12.dp),
        )
    }
}
