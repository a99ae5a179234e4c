package com.pellavio.app.ui

import com.pellavio.app.data.network.VerifyAdminPanelPasswordRequest
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/**
 * Checks a password with the backend and reports it through onResult as success, a message and a
 * flag. The flag is true only when the server answers 428, meaning no backend password has been
 * set yet.
 */
internal suspend fun MainViewModel.verifyAdminPanelPasswordWork(password: String, onResult: (Boolean, String?, Boolean) -> Unit) {
    try {
        // After 15 seconds this throws TimeoutCancellationException. That catch must stay before
        // the general Exception catch, or the timeout message would be lost.
        val resp = withTimeout(15_000) { apiService.verifyAdminPanelPassword(VerifyAdminPanelPasswordRequest(password)) }
        if (resp.isSuccessful) onResult(true, null, false)
        else {
            if (resp.code() == 428) onResult(false, "Bitte zuerst in den Account-Einstellungen ein Backend-Passwort festlegen.", true)
            else {
                val errorText = resp.errorBody()?.string() ?: ""
                // Uses the JSON "detail" field when present. An empty or non-JSON body throws
                // inside the try and falls back to the generic message.
                val msg = try { JSONObject(errorText).optString("detail", "Falsches Backend-Passwort.") } catch (e: Exception) { "Falsches Backend-Passwort." }
                onResult(false, msg, false)
            }
        }
    } catch (e: TimeoutCancellationException) {
        onResult(false, "Zeitüberschreitung – bitte Verbindung prüfen und erneut versuchen.", false)
    } catch (e: Exception) {
        onResult(false, "Netzwerkfehler: ${e.message}", false)
    }
}
