/*
 * Deletes one creator upload on the server and reports the outcome through onResult on the Main
 * dispatcher.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/** Removes one upload from the VIP feed. */
internal suspend fun MainViewModel.deleteCreatorContent(
    contentId: String,
    onResult: (Boolean) -> Unit,
) {
    try {
        val res = apiService.deleteCreatorContent(contentId)
        if (res.isSuccessful) {
            // The feed drops the item before the reloads run.
            _vipFeed.value = _vipFeed.value.filter { it.id != contentId }
            loadCreatorContent()
            loadCreatorSparks() // Funken neu laden
            withContext(Dispatchers.Main) { onResult(true) }
        } else {
            withContext(Dispatchers.Main) { onResult(false) }
        }
    } catch (e: Exception) {
        // Any exception, including one from the reloads, reports false even if the server delete
        // succeeded.
        Timber.tag("MainViewModel").e("deleteCreatorContent fehlgeschlagen: ${e.message}")
        withContext(Dispatchers.Main) { onResult(false) }
    }
}
