/*
 * Warms caches for a window of chat messages. Each non-blank media URL is recorded in
 * _chatMediaUrls. Audio is fetched via mediaCache and gets a waveform, and video gets a thumbnail.
 * For 3D-print messages, a preview URL is parsed from the JSON content.
 */
package com.pellavio.app.ui

import com.google.gson.Gson
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.data.network.ThreeDFileMeta

/** Lädt Media für die Nachrichten im Bereich from..to vor und merkt sich ihre URLs in _chatMediaUrls. */
suspend fun MainViewModel.preloadChatMedia(from: Int, to: Int, messages: List<MessageEntity>, chatId: String) {
    if (from > to) return
    // Out-of-range indices are skipped by getOrNull, so from=5, to=9 on a 7-item list visits only
    // 5 and 6.
    for (i in from..to) {
        val msg = messages.getOrNull(i) ?: continue
        val url = msg.mediaUrl?.takeIf { it.isNotBlank() } ?: continue
        _chatMediaUrls.add(url)
        when (msg.mediaType) {
            "audio" -> {
                mediaCache.getForChat(url, chatId, "audio")
                if (_waveformCache[url] == null) loadWaveformForUrl(url)
            }
            "video" -> {
                if (_videoThumbnailCache[url] == null) loadVideoThumbnailFromUrl(url)
            }
            "audio_music" -> mediaCache.getForChat(url, chatId, "audio")
            "3dprint" -> {
                // Bad JSON is ignored, so preloading continues with the later messages.
                try {
                    val gson = Gson()
                    val meta = gson.fromJson(msg.content, ThreeDFileMeta::class.java)
                    val previewUrl = meta?.previewUrl?.takeIf { it.isNotBlank() }
                    if (previewUrl != null) {
                        _chatMediaUrls.add(previewUrl)
                        mediaCache.getForChat(previewUrl, chatId, "3d")
                    }
                } catch (_: Exception) { }
            }
        }
    }
}
