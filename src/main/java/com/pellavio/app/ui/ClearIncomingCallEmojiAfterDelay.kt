/*
 * After five seconds, clears the incoming call emoji only if it still equals expectedVibe.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.delay

internal suspend fun MainViewModel.clearIncomingCallEmojiAfterDelay(expectedVibe: String) {
    delay(5000)
    if (_incomingCallEmoji.value == expectedVibe) {
        _incomingCallEmoji.value = null
    }
}
