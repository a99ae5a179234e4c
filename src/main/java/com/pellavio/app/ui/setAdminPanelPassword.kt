/*
 * A failed request only sets the message and never clears the success flag, so a flag that is
 * already true stays true after a later failure.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.SetAdminPanelPasswordRequest
import org.json.JSONObject

/**
 * Speichert das Admin-Panel-Passwort am Backend und meldet das Ergebnis
 * über den Passwort-Status und die Passwort-Meldung.
 */
suspend fun MainViewModel.setAdminPanelPassword(password: String) {
    try {
        val resp = apiService.setAdminPanelPassword(SetAdminPanelPasswordRequest(password))
        if (resp.isSuccessful) {
            _adminPanelPasswordSet.value = true
            _adminPanelPasswordMessage.value = "Backend-Passwort gespeichert."
        } else {
            val err = resp.errorBody()?.string().orEmpty()
            // Takes the JSON "detail" field of the error body when it has one. An empty or
            // non-JSON body, for example a 500 with an HTML page, falls back to the "Fehler" text
            // with the status code.
            val detail = try {
                JSONObject(err).optString("detail", "Fehler ${resp.code()}")
            } catch (e: Exception) {
                "Fehler ${resp.code()}"
            }
            _adminPanelPasswordMessage.value = detail
        }
    } catch (e: java.lang.Exception) {
        _adminPanelPasswordMessage.value = "Netzwerkfehler: ${e.message}"
    }
}
