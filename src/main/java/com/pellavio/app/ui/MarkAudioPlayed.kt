/*
 * Marks voice messages as played in the local database, either by message id after an incoming
 * notice or by audio URL after local playback, which may also notify the server.
 */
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

suspend fun MainViewModel.markAudioPlayed(url: String, messageId: String?, groupId: String?) {
    messageDao.markAudioPlayed(url)
    Timber.tag("LETHE_AUDIO").d("Audio abgespielt (DB): $url")
    // Without a message id only the local row changes; otherwise an audio_listened message carries
    // the id, plus group_id when given, with an empty recipient.
    if (messageId != null) {
        val data = mutableMapOf("message_id" to messageId)
        if (groupId != null) data["group_id"] = groupId
        webSocketManager.sendMessage(
            type = "audio_listened",
            to = "",
            data = data
        )
    }
}
