/*
 * Links this device to an account from a scanned QR payload, then reports the outcome through a
 * German status message. The payload is read first as JSON with keys "t" and "wk". If JSON parsing
 * throws, the raw text, or the part after the last "token=", is used as the token. Wallet details
 * are fetched on the IO dispatcher when a wallet key exists, and a successful link reloads the
 * linked-device list.
 */
package com.pellavio.app.ui

import android.os.Build
import com.pellavio.app.data.network.ScanQrRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun MainViewModel.linkDeviceWithQrContent(qrContent: String) {
    try {
        val (token, walletKey) = try {
            val obj = JSONObject(qrContent)
            // optString returns "" for missing keys, so ifEmpty turns absent or empty fields into
            // null; {"t":"abc"} gives token "abc" and no wallet key.
            Pair(obj.optString("t").ifEmpty { null }, obj.optString("wk").ifEmpty { null })
        } catch (_: Exception) {
            // Example: "x?token=xyz " yields "xyz"; text without "token=" is used whole after
            // trimming.
            val t = if (qrContent.contains("token=")) qrContent.substringAfterLast("token=").trim() else qrContent.trim()
            Pair(t.ifEmpty { null }, null)
        }
        if (token.isNullOrBlank()) {
            _statusMessage.value = "Ungültiger QR-Code"
            return
        }

        // Wallet hash and request ID are fetched only with a wallet key; otherwise both stay null.
        val (walletHash, requestId) = if (walletKey != null) {
            withContext(Dispatchers.IO) { fetchQrDetails(walletKey) }
        } else null to null

        if (walletKey != null) {
            // Kurzer Wechsel auf den IO-Dispatcher ohne weitere Arbeit
            withContext(Dispatchers.IO) { }
        }

        val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}"
        // The !! cannot throw here, because null or blank tokens returned earlier.
        val request = ScanQrRequest(token = token!!, deviceName = deviceName, walletKey = walletKey, walletAddressHash = walletHash, qrRequestId = requestId)
        val response = apiService.scanQrCode(request)

        if (response.isSuccessful) {
            _statusMessage.value = "✓ Gerät erfolgreich verknüpft!"
            loadLinkedDevices()
        } else {
            _statusMessage.value = when (response.code()) {
                410 -> "QR-Code abgelaufen (410). Bitte neu scannen."
                404 -> "QR-Code nicht gefunden (404). Bitte neu scannen."
                401 -> "Authentifizierungsfehler (401). Bitte neu einloggen."
                403 -> "Signatur ungültig (403). Sicherheitscheck fehlgeschlagen."
                422 -> "Ungültige Anfrage (422). App-Version veraltet?"
                else -> "Fehler beim Verknüpfen (HTTP ${response.code()})."
            }
        }
    } catch (_: Exception) {
        // Any exception, including one from fetchQrDetails, ends in this single generic message.
        _statusMessage.value = "Verbindungsfehler beim Verknüpfen."
    }
}
