/*
 * Moves input focus to the chat text field first, then asks the software keyboard to show if a
 * controller was supplied.
 */
package com.pellavio.app.ui.screens

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope

class ChatScreen33FocusAction(
    private val textFieldFocusRequester: FocusRequester,
    private val keyboardController: SoftwareKeyboardController?,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        textFieldFocusRequester.requestFocus()
        keyboardController?.show()
    }
}
