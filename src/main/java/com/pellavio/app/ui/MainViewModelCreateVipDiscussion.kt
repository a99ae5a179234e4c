/*
 * Sends a new VIP discussion to apiService and, on a successful response with a body, puts it at
 * the front of _vipDiscussions. onDone reports the outcome on the main dispatcher, and a thrown
 * Exception is logged and reported as false.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.VipDiscussionCreate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

internal suspend fun MainViewModel.createVipDiscussion(
    title: String,
    content: String,
    category: String,
    onDone: (Boolean) -> Unit,
) {
    try {
        val resp = apiService.createVipDiscussion(
            VipDiscussionCreate(title = title, content = content, category = category)
        )
        if (resp.isSuccessful) {
            // A successful status with a null body still reports true, while the list stays
            // unchanged.
            resp.body()?.let { _vipDiscussions.value = listOf(it) + _vipDiscussions.value }
            withContext(Dispatchers.Main) { onDone(true) }
            return
        }
        withContext(Dispatchers.Main) { onDone(false) }
    } catch (e: Exception) {
        Timber.tag("MainViewModel").e("createVipDiscussion fehlgeschlagen: ${e.message}")
        withContext(Dispatchers.Main) { onDone(false) }
    }
}
