/*
 * Fetches a category's threads without location and makes image URLs absolute. It notifies about
 * unseen threads in subscribed categories and hands the list to onResult on the main thread, with
 * an empty list on failure.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.VipThreadResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainViewModel.loadVipThreadsWithCallback(categoryId: String, onResult: (List<VipThreadResponse>) -> Unit) {
    try {
        val resp = apiService.getCategoryThreads(categoryId, false, null, null)
        if (resp.isSuccessful) {
            // Blank image URLs become null, and the others pass through toAbsoluteUrl.
            val threads = (resp.body() ?: emptyList()).map { it.copy(firstImageUrl = it.firstImageUrl?.takeIf { u -> u.isNotBlank() }?.let { u -> toAbsoluteUrl(u) }) }
            // New thread notifications
            if (_vipSubscribedCategories.value.contains(categoryId) && threads.isNotEmpty()) {
                val prefs = getVipForumPrefs()
                val seenIds = prefs.getStringSet("seen_ids_$categoryId", emptySet()) ?: emptySet()
                val newThreads = threads.filter { it.id !in seenIds }
                // An empty stored set means this category's first load, so it only seeds seen_ids
                // without notifying; at most three notifications are shown.
                if (newThreads.isNotEmpty() && seenIds.isNotEmpty()) {
                    val catName = prefs.getString("name_$categoryId", "Forum") ?: "Forum"
                    newThreads.take(3).forEach { t ->
                        notificationHelper.showVipForumNotification(catName, t.title, categoryId)
                    }
                }
                // The current ids replace the stored set rather than merging, so ids that drop out
                // of the list are forgotten.
                prefs.edit().putStringSet("seen_ids_$categoryId", threads.map { it.id }.toSet()).apply()
            }
            withContext(Dispatchers.Main) { onResult(threads) }
        } else {
            withContext(Dispatchers.Main) { onResult(emptyList()) }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { onResult(emptyList()) }
    }
}
