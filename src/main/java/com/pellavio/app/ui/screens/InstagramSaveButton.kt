/*
 * Renders the Instagram dialog's save button. On click, it trims surrounding whitespace from the
 * draft in newVal, passes the result to onUpdateInstagram, and only then closes the dialog by
 * setting showInstagramDialog to false.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class InstagramSaveButton(private val onUpdateInstagram: (String) -> Unit, private val newVal: MutableState<String>, private val showInstagramDialog: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        val onUpdateInstagram = onUpdateInstagram
        val newVal = newVal
        val showInstagramDialog = showInstagramDialog
        // Keyed on the callback, so a new onUpdateInstagram gives a fresh click handler; both
        // state holders are constructor fields.
        val onClick = remember(onUpdateInstagram) {
            {
                val onUpdateInstagram2 = onUpdateInstagram
                val newVal2 = newVal
                val showInstagramDialog2 = showInstagramDialog
                // For example, "  bob " becomes "bob"; an all-space entry becomes "" and is still
                // passed on.
                val username = newVal2.value.trim()
                val username2 = username.trimStart(*charArrayOf())
                onUpdateInstagram2.invoke(username2)
                showInstagramDialog2.value = false
            }
        }
        Button(
            onClick = onClick,
            content = ButtonSaveLambda
        )
    }
}
