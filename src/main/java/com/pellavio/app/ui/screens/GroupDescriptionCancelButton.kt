/*
 * Renders a cancel-labelled text button that closes the description edit dialog by clearing the
 * shared visibility flag, leaving any edited text as it is.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

internal class GroupDescriptionCancelButton(
    private val showDescEditDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Keyless remember keeps the lambda bound to the first state object captured.
        val onClick = remember {
            {
                showDescEditDialog.value = false
            }
        }
        TextButton(onClick = onClick) { Text(stringResource(R.string.cancel)) }
    }
}
