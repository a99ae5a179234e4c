/*
 * Orders media messages so that audio comes before any other type. Everything else ties.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.MessageItemResponse
import kotlin.comparisons.compareValues

// ── Priorisierungs-Comparator für Media-Queue ─────────────────────────────
class MediaAudioFirstComparator : Comparator<MessageItemResponse> {
    override fun compare(a: MessageItemResponse, b: MessageItemResponse): Int {
        // Audio kommt immer vor allen anderen Typen
        val aAudio = if (a.mediaType == "audio") 0 else 1
        val bAudio = if (b.mediaType == "audio") 0 else 1
        return compareValues(aAudio, bAudio)
    }
}
