package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Clears the saved message three seconds after it was shown.
internal class DiamondRateSavedMessageReset(
    private val savedMsg: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null message starts no timer. If cancelled during the delay, the message is not
        // cleared.
        if (savedMsg.value != null) {
            delay(3000)
            savedMsg.value = null
        }
    }
}
