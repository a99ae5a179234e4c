/*
 * Renames a VIP thread through the API and hands the outcome to a callback on the main thread,
 * with the response body on success.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.ApiService
import com.pellavio.app.data.network.VipThreadResponse
import com.pellavio.app.data.network.VipThreadUpdate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

suspend fun editVipThread(api: ApiService, threadId: String, title: String, onDone: (Boolean, VipThreadResponse?) -> Unit) {
    // An unsuccessful status passes null without logging, while thrown exceptions are logged below
    // before also passing null.
    try { val response = api.updateVipThread(threadId, VipThreadUpdate(title)); withContext(Dispatchers.Main) { if (response.isSuccessful) onDone(true, response.body()) else onDone(false, null) } }
    catch (e: Exception) { Timber.tag("MainViewModel").e("editVipThread: ${e.message}"); withContext(Dispatchers.Main) { onDone(false, null) } }
}
