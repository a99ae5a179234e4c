package com.pellavio.app.ui

import com.pellavio.app.data.network.WebSocketMessage

import timber.log.Timber

/**
 * Eine Sprachnachricht wurde abgespielt → Nachricht als abgespielt markieren.
 */
internal suspend fun MainViewModel.markAudioPlayed(listenedMsgId: String, msg: WebSocketMessage) {
    messageDao.markAudioPlayedByMessageId(listenedMsgId)
    Timber.tag("LETHE_AUDIO").d("${msg.type}: messageId=$listenedMsgId als abgespielt markiert")
}
