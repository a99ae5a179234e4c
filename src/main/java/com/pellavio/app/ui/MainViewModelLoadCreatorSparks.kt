/*
 * Fetches creator sparks into _creatorSparks; an HTTP error or exception leaves the previous list
 * in place.
 */
package com.pellavio.app.ui

import timber.log.Timber

internal suspend fun MainViewModel.loadCreatorSparks() {
    try {
        val response = apiService.getCreatorSparks()
        if (response.isSuccessful) {
            _creatorSparks.value = response.body()
                ?.map { spark -> spark.copy(mediaUrl = spark.mediaUrl?.let { toAbsoluteUrl(it) }) }
                ?: emptyList()
        }
    } catch (e: Exception) {
        Timber.tag("MainViewModel").e("loadCreatorSparks fehlgeschlagen: ${e.message}")
    }
}
