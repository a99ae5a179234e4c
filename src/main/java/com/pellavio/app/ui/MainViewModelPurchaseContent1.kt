package com.pellavio.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * The callback always runs on the main thread, whichever branch or exception ends the purchase.
 */
internal suspend fun MainViewModel.purchaseContent(contentId: String, onResult: (Boolean, String?) -> Unit) {
    try {
        val resp = apiService.purchaseContent(contentId)
        if (resp.isSuccessful) {
            val d = resp.body()
            if (d?.success == true) {
                // The new balance is saved before the in-memory user is replaced; with no loaded
                // user, success is still reported.
                _currentUser.value?.let { user ->
                    val upd = user.copy(styx = d.newBalance)
                    userDao.insertUser(upd)
                    _currentUser.value = upd
                }
                withContext(Dispatchers.Main) { onResult(true, d.message) }
            } else {
                withContext(Dispatchers.Main) { onResult(false, "Kauf fehlgeschlagen") }
            }
        } else {
            // The server's error text is preferred over the bare HTTP status code.
            // The server's "detail" is the message; a body without one is shown as it is.
            val raw = resp.errorBody()?.string()
            val msg = raw?.let { runCatching { org.json.JSONObject(it).optString("detail") }.getOrNull()?.ifBlank { null } ?: it } ?: "Fehler ${resp.code()}"
            withContext(Dispatchers.Main) { onResult(false, msg) }
        }
    } catch (e: Exception) {
        Timber.tag("MainViewModel").e("purchaseContent fehlgeschlagen: ${e.message}")
        withContext(Dispatchers.Main) { onResult(false, e.message) }
    }
}
