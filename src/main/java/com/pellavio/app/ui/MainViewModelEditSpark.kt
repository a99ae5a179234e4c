/*
 * Sends a spark's new title and description to the API and reports a success flag with a status
 * message on the main thread.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.ApiService
import com.pellavio.app.data.network.SparkEditRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun editSpark(api: ApiService, sparkId: String, title: String, description: String, onResult: (Boolean, String) -> Unit) {
    // A non-2xx reply reports its HTTP code, so a 404 gives "Fehler: 404".
    try { val response = api.editSpark(sparkId, SparkEditRequest(title, description)); if (response.isSuccessful) withContext(Dispatchers.Main) { onResult(true, "Gespeichert") } else withContext(Dispatchers.Main) { onResult(false, "Fehler: ${response.code()}") } }
    catch (e: Exception) { withContext(Dispatchers.Main) { onResult(false, e.message ?: "Unbekannter Fehler") } }
}
