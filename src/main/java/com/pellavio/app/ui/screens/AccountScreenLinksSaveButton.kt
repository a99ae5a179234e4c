/*
 * Commits the link draft: on click it trims the text, so "  abc  " becomes "abc", hands the result
 * to onUpdateLinks, then clears the dialog's visibility flag.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AccountScreenLinksSaveButton(
    private val onUpdateLinks: (String) -> Unit,
    private val newLink: MutableState<String>,
    private val showLinksDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Button(
            onClick = {
                onUpdateLinks(newLink.value.trim())
                showLinksDialog.value = false
            },
            content = ButtonSaveLambda,
        )
    }
}
