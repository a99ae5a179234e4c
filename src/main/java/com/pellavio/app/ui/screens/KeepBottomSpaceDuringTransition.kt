/*
 * If the keep-bottom-space flag is set, this waits for the screen transition, focuses the text
 * field and shows the keyboard. It clears the flag only after a further pause.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.delay

/** Moved out of ChatScreen */
private suspend fun keepBottomSpaceDuringTransition(textFieldFocusRequester: FocusRequester, keyboardController: SoftwareKeyboardController?, keepBottomSpaceForTransition: MutableState<Boolean>) {
    if (!keepBottomSpaceForTransition.value) return
    delay(450)
    // The flag is checked again after the 450 ms wait because it may have been cleared meanwhile,
    // in which case nothing happens.
    if (keepBottomSpaceForTransition.value) {
        try {
            textFieldFocusRequester.requestFocus()
        } catch (_: Exception) { }
        keyboardController?.show()
        delay(350) // IME Zeit zum Einblenden
        keepBottomSpaceForTransition.value = false
    }
}
