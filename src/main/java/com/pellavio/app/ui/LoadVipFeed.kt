/*
 * Reloads the VIP feed with optional category, type and creator filters and makes media, preview
 * and creator image URLs absolute. A failed response or an exception leaves _vipFeed unchanged.
 */
package com.pellavio.app.ui

import timber.log.Timber

internal suspend fun MainViewModel.loadVipFeed(
    category: String? = null, type: String? = null, creatorId: String? = null
) {
    try {
        val response = apiService.getVipFeed(category, type, creatorId)
        if (response.isSuccessful) {
            val items = response.body()?.map { item ->
                item.copy(
                    mediaUrl = item.mediaUrl?.let { toAbsoluteUrl(it) },
                    previewImageUrl = item.previewImageUrl?.let { toAbsoluteUrl(it) },
                    creatorProfileImageUrl = item.creatorProfileImageUrl?.let { toAbsoluteUrl(it) }
                )
            } ?: emptyList()
            // Keep the leading "url_spark_" entries ahead of the fetched items
            val sparks = _vipFeed.value.takeWhile { it.id.startsWith("url_spark_") }
            // takeWhile stops at the first entry that is not a spark, so [spark, old, spark] keeps
            // only the first spark before the fetched items.
            _vipFeed.value = sparks + items
        }
    } catch (e: Exception) {
        Timber.tag("MainViewModel").e("loadVipFeed fehlgeschlagen: ${e.message}")
    }
}
