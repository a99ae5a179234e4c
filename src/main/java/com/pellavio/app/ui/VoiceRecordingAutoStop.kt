/*
 * After ten seconds, stops and sends a still-running voice recording when a chat is active.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.delay

internal suspend fun MainViewModel.voiceRecordingAutoStop() {
    delay(10_000)
    val chatId = _activeChatId.value
    if (_isRecordingVoice.value && chatId != null) {
        stopAndSendVoiceMessage(chatId)
    }
}
