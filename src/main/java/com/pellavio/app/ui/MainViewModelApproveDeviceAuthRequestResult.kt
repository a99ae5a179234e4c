/*
 * Turns a device confirmation response into UI state and an optional callback. On success it
 * clears the pending incoming request and reports true with no message. On failure it keeps the
 * request and reports false.
 */
package com.pellavio.app.ui

import retrofit2.Response

/** Approve: Ergebnis der Gerätebestätigung anzeigen und melden */
internal class MainViewModelApproveDeviceAuthRequestResult(
    private val resp: Response<Map<String, String>>,
    private val `$this`: MainViewModel,
    private val onResult: ((Boolean, String?) -> Unit)?
) {
    suspend fun run() {
        if (resp.isSuccessful) {
            `$this`._incomingDeviceAuthRequest.value = null
            `$this`._contactScreenMessage.value = "Gerät wurde bestätigt"
            onResult?.invoke(true, null)
        } else {
            // The HTTP status code is embedded in the message, so a 403 gives "Bestätigung
            // fehlgeschlagen (403)".
            val msg = "Bestätigung fehlgeschlagen (${resp.code()})"
            `$this`._contactScreenMessage.value = msg
            onResult?.invoke(false, msg)
        }
    }
}
