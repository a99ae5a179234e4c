/*
 * Renders the TikTok dialog's save button. A click trims surrounding whitespace from the draft in
 * newVal, hands the result to onUpdateTiktok, and then hides the dialog by clearing
 * showTiktokDialog, in that order.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class TiktokSaveButton(private val onUpdateTiktok: (String) -> Unit, private val newVal: MutableState<String>, private val showTiktokDialog: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        val onUpdateTiktok = onUpdateTiktok
        val newVal = newVal
        val showTiktokDialog = showTiktokDialog
        // The handler is rebuilt only when onUpdateTiktok changes; newVal and showTiktokDialog are
        // constructor fields of this instance.
        val onClick = remember(onUpdateTiktok) {
            {
                val onUpdateTiktok2 = onUpdateTiktok
                val newVal2 = newVal
                val showTiktokDialog2 = showTiktokDialog
                // For example, " @me  " becomes "@me"; blank input reaches the callback as "".
                val username = newVal2.value.trim()
                val username2 = username.trimStart(*charArrayOf())
                onUpdateTiktok2.invoke(username2)
                showTiktokDialog2.value = false
            }
        }
        Button(
            onClick = onClick,
            content = ButtonSaveLambda
        )
    }
}
