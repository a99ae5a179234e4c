/*
 * Waits three seconds, then sets the call state to IDLE and clears the status message.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.delay

suspend fun MainViewModel.resetCallStateAfterDelay() {
        delay(3000)
        _callState.value = MainViewModel.CallState.IDLE
        _callStatusMessage.value = null
    }
