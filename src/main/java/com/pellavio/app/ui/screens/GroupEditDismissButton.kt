/*
 * Renders a text button that sets the shared showNameEditDialog flag to false when tapped.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun GroupEditDismissButton(showNameEditDialog: MutableState<Boolean>) {
    TextButton(
        onClick  = { showNameEditDialog.value = false },
        content  = chatScreenLambda189
    )
}
