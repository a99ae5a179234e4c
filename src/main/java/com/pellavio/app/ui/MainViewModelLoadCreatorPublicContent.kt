/*
 * Loads one creator's public content and hands it to the view model on the main thread. On an HTTP
 * error or an exception it logs and calls onDone directly. On success onDone goes along to
 * showCreatorPublicContent.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

internal suspend fun MainViewModel.loadCreatorPublicContent(
    creatorId: String,
    onDone: () -> Unit
) {
    // Preparation runs on Main before the request starts and sits outside the try.
    withContext(Dispatchers.Main) { prepareCreatorPublicContent() }
    try {
        val response = apiService.getCreatorPublicContent(creatorId)
        if (response.isSuccessful) {
            // A successful response without a body is shown as an empty list.
            val list = response.body() ?: emptyList()
            withContext(Dispatchers.Main) { showCreatorPublicContent(list, onDone) }
        } else {
            Timber.tag("MainViewModel")
                .e("loadCreatorPublicContent HTTP ${response.code()}: ${response.errorBody()?.string()}")
            withContext(Dispatchers.Main) { onDone() }
        }
    } catch (e: Exception) {
        Timber.tag("MainViewModel").e("loadCreatorPublicContent: ${e.message}")
        withContext(Dispatchers.Main) { onDone() }
    }
}
