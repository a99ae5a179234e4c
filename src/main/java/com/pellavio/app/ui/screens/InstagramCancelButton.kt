/*
 * Renders a text button that closes the Instagram dialog by setting the shared showInstagramDialog
 * flag to false, leaving whatever the user typed unsaved.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class InstagramCancelButton(private val showInstagramDialog: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = remember {
                {
                    showInstagramDialog.value = false
                }
            },
            content = TextButtonCancelLambda
        )
    }
}
