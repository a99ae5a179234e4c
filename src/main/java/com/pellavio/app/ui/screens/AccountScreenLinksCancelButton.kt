/*
 * Hides the links dialog by clearing the shared showLinksDialog flag; the newLink draft is never
 * touched here, so nothing gets saved.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AccountScreenLinksCancelButton(
    private val showLinksDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = { showLinksDialog.value = false }, content = TextButtonCancelLambda)
    }
}
