/*
 * Sends the approve or reject decision for a website QR login to the server and reports the result
 * as a status message; each path, thrown exceptions included, sets exactly one message.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.QrLoginConfirmRequest

/**
 * Bestätigt (approve=true) bzw. lehnt (approve=false) einen Website-Login per QR ab.
 */
suspend fun confirmSiteLoginQr(model: MainViewModel, token: String, approve: Boolean) {
    try {
        // Manufacturer and model joined by one space.
        val deviceName = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL
        val request = QrLoginConfirmRequest(token, approve, deviceName)
        val response = model.apiService.confirmQrLogin(request)
        model._statusMessage.value = if (response.isSuccessful) {
            if (approve) "✓ Website-Login bestätigt!" else "Website-Login abgelehnt."
        } else {
            "Fehler beim Bestätigen (HTTP ${response.code()})."
        }
    } catch (e: Exception) {
        model._statusMessage.value = "Verbindungsfehler beim Bestätigen."
    }
}
