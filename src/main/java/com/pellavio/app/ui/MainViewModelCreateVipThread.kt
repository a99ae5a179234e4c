/*
 * Sends a VIP thread creation request with optional coordinates. Only when the response is
 * successful and carries a body is the returned thread put at the front of _vipThreads on the main
 * dispatcher, before onDone(true). Any other status, a missing body or a thrown Exception ends in
 * onDone(false), and exceptions are also logged.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.VipThreadCreate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/** Erst nach erfolgreichem POST wird der Thread in die Liste übernommen. */
internal suspend fun MainViewModel.createVipThread(
    categoryId: String,
    title: String,
    lat: Double?,
    lng: Double?,
    onDone: (Boolean) -> Unit,
) {
    try {
        val resp = apiService.createVipThread(
            VipThreadCreate(
                categoryId = categoryId,
                title = title,
                latitude = lat,
                longitude = lng,
            )
        )
        // Both checks are needed here, so a successful status with an empty body counts as
        // failure, unlike createVipDiscussion.
        if (resp.isSuccessful && resp.body() != null) {
            val t = resp.body()!!
            withContext(Dispatchers.Main) { _vipThreads.value = listOf(t) + _vipThreads.value }
            withContext(Dispatchers.Main) { onDone(true) }
        } else {
            withContext(Dispatchers.Main) { onDone(false) }
        }
    } catch (e: Exception) {
        Timber.tag("MainViewModel").e("createVipThread: ${e.message}")
        withContext(Dispatchers.Main) { onDone(false) }
    }
}
