/*
 * Renders the YouTube dialog's save button. On click, it reads the draft from newVal, strips
 * surrounding whitespace, passes it to onUpdateYoutube, and then closes the dialog by setting
 * showYoutubeDialog to false.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class YoutubeSaveButton(private val onUpdateYoutube: (String) -> Unit, private val newVal: MutableState<String>, private val showYoutubeDialog: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        val onUpdateYoutube = onUpdateYoutube
        val newVal = newVal
        val showYoutubeDialog = showYoutubeDialog
        // The handler is remembered against the callback only, so it is recreated when
        // onUpdateYoutube changes.
        val onClick = remember(onUpdateYoutube) {
            {
                val onUpdateYoutube2 = onUpdateYoutube
                val newVal2 = newVal
                val showYoutubeDialog2 = showYoutubeDialog
                // For example, " chan " is passed on as "chan", and blank input as "".
                onUpdateYoutube2.invoke(newVal2.value.trim())
                showYoutubeDialog2.value = false
            }
        }
        Button(
            onClick = onClick,
            content = ButtonSaveLambda
        )
    }
}
