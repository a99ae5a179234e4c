/*
 * Fetches a category's threads, optionally near a location, and publishes them to _vipThreads on
 * the main thread.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

suspend fun MainViewModel.loadVipThreads(categoryId: String, radar: Boolean, lat: Double?, lng: Double?) {
    try {
        val resp = apiService.getCategoryThreads(categoryId, radar, lat, lng)
        if (resp.isSuccessful) {
            // A null body publishes an empty list, while unsuccessful responses and exceptions
            // keep the previous value.
            val threads = resp.body() ?: emptyList()
            withContext(Dispatchers.Main) { _vipThreads.value = threads }
        }
    } catch (e: Exception) {
        Timber.tag("MainViewModel").e("loadVipThreads: ${e.message}")
    }
}
