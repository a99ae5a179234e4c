/*
 * Fetches the spark feed and turns the media, preview and creator image URLs into absolute URLs.
 * Sparks not yet in _vipFeed are appended at the end.
 */
package com.pellavio.app.ui

import timber.log.Timber

    private class LoadMoreSparksCoroutine(private val model: MainViewModel) {
        suspend operator fun invoke() {
            try {
                val response = model.apiService.getVipFeed(contentType = "spark")
                if (!response.isSuccessful) return
                val freshSparks = response.body()?.map { post ->
                    post.copy(
                        mediaUrl = post.mediaUrl?.let { model.toAbsoluteUrl(it) },
                        previewImageUrl = post.previewImageUrl?.let { model.toAbsoluteUrl(it) },
                        creatorProfileImageUrl = post.creatorProfileImageUrl?.let { model.toAbsoluteUrl(it) }
                    )
                } ?: return
                if (freshSparks.isEmpty()) return
                // noch nicht geladene unten anfügen, sonst (bei mehr als einem) gemischt erneut anfügen
                val existingIds = model._vipFeed.value.map { it.id }.toSet()
                // If nothing is new, the whole fetch is shuffled and appended again when it holds
                // more than one item. A feed of A,B that fetches A,B gets both again in mixed
                // order; fetching only A adds nothing.
                val newOnes = freshSparks.filter { it.id !in existingIds }
                    .ifEmpty { if (freshSparks.size > 1) freshSparks.shuffled() else emptyList() }
                if (newOnes.isNotEmpty()) {
                    model._vipFeed.value = model._vipFeed.value + newOnes
                }
            } catch (e: Exception) {
                // The error is logged and the feed is left unchanged.
                Timber.tag("MainViewModel").e("loadMoreSparks fehlgeschlagen: ${e.message}")
            }
        }
    }
