/*
 * Fetches sparks similar to a given one and splices the new ones into the VIP feed after a chosen
 * position, skipping IDs already in the feed.
 */
package com.pellavio.app.ui

import timber.log.Timber

/**
 * Lädt Similar Sparks und fügt sie direkt nach Seite [insertAfterPage] in den Feed ein.
 */
suspend fun MainViewModel.fetchSimilarSparksAfterPage(similarToId: String, insertAfterPage: Int) {
    try {
        val response = apiService.getVipFeed(contentType = "spark", similarTo = similarToId)
        if (response.isSuccessful) {
            // A null body ends quietly and leaves the feed untouched.
            val similar = response.body() ?: return
            // URLs absolut machen
            val processed = similar.map { item ->
                item.copy(
                    mediaUrl = item.mediaUrl?.toAbsoluteUrl(),
                    previewImageUrl = item.previewImageUrl?.toAbsoluteUrl(),
                    creatorProfileImageUrl = item.creatorProfileImageUrl?.toAbsoluteUrl()
                )
            }
            if (processed.isEmpty()) return

            val current = _vipFeed.value.toMutableList()
            // Duplikate verhindern
            val existingIds = current.map { it.id }.toSet()
            // Only items whose ID is not yet in the feed survive, so repeated calls for the same
            // spark add nothing twice.
            val fresh = processed.filter { it.id !in existingIds }
            if (fresh.isNotEmpty()) {
                // The index is clamped to the list size: with insertAfterPage 2 and 10 items,
                // insertion starts at index 3; with only 2 items, the new sparks are appended at
                // index 2.
                current.addAll((insertAfterPage + 1).coerceAtMost(current.size), fresh)
                _vipFeed.value = current
            }
        }
    } catch (e: Exception) {
        Timber.tag("MainViewModel").e("loadSimilarSparks fehlgeschlagen: ${e.message}")
    }
}
