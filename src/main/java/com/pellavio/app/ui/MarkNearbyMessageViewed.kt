/*
 * Records one view of an incoming nearby message on the server, then bumps its local view count
 * and clears media links once the view mode's limit is reached.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.NearbyMessage
import timber.log.Timber

suspend fun MainViewModel.markNearbyMessageViewed(msgId: String) {
    try {
        // Nur markieren, wenn EINGEHEND (fremd).
        val myFakeId = _currentUser.value?.userId ?: return
        val msg = _nearbyMessages.value.firstOrNull { it.id == msgId } ?: return
        // Own messages are skipped, so viewing your own media does not consume it.
        if (msg.senderId == myFakeId) return

        // If this call throws, the local list stays unchanged.
        apiService.markNearbyMessageViewed(msgId)
        _nearbyMessages.value = _nearbyMessages.value.map { m ->
            if (m.id == msgId) {
                // Example: viewMode "twice" with viewCount 1 gives newCount 2, so consumed is true
                // and both media URLs become null.
                val newCount = m.viewCount + 1
                val consumed = (m.viewMode == "once"  && newCount >= 1)
                    || (m.viewMode == "twice" && newCount >= 2)
                // Verbrauchte Medien lokal leeren
                NearbyMessage(
                    id          = m.id,
                    matchId     = m.matchId,
                    senderId    = m.senderId,
                    content     = m.content,
                    mediaUrl    = if (consumed) null else m.mediaUrl,
                    previewUrl  = if (consumed) null else m.previewUrl,
                    mediaType   = m.mediaType,
                    viewMode    = m.viewMode,
                    viewCount   = newCount,
                    createdAt   = m.createdAt
                )
            } else m
        }
    } catch (e: Exception) {
        Timber.tag("Nearby").e(e, "markNearbyMessageViewed fehlgeschlagen")
    }
}
