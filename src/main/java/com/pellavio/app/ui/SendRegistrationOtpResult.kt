/*
 * Turns the registration code response into a success flag and message for onResult. On failure it
 * uses the JSON "detail" field of the error body, falling back to the HTTP status code when that
 * field is missing or the body is not JSON.
 */
package com.pellavio.app.ui

import org.json.JSONObject
import retrofit2.Response

/** Liest das Server-Ergebnis der Registrierungs-OTP-Anfrage aus und meldet es über [onResult]. */
fun sendRegistrationOtpResult(response: Response<Map<String, String>>, onResult: (Boolean, String) -> Unit) {
    if (response.isSuccessful) {
        onResult(true, "SMS gesendet")
    } else {
        val errBody = response.errorBody()?.string() ?: ""
        val detail = try {
            JSONObject(errBody).optString("detail", "Fehler ${response.code()}")
        } catch (_: Exception) { "Fehler ${response.code()}" }
        onResult(false, detail)
    }
}
