package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import com.pellavio.app.data.network.DeviceVerifyRequest
import com.pellavio.app.data.network.NewDeviceState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import timber.log.Timber

// ─── Verifikationscode + Passwort eingeben ────────────────────────────────

fun MainViewModel.verifyNewDevice(state: NewDeviceState, smsCode: String) {
    viewModelScope.launch {
        _isLoading.value = true
        try {
            // Fingerprint des Geräts berechnen
            val fp2 = withContext(Dispatchers.IO) { com.pellavio.app.MainActivity.buildFingerprint(
                screenWidth, screenHeight, screenDensity
            ) }

            // The fingerprint is built on the IO dispatcher and sent along with the session token
            // and SMS code.
            val resp = apiService.verifyDevice(DeviceVerifyRequest(state.sessionToken, smsCode, fp2))
            // Success needs both a 2xx status and a body. A 2xx with no body falls to the error
            // branch.
            if (resp.isSuccessful && resp.body() != null) {
                val body = resp.body()!!
                _newDeviceState.value = null  // Banner ausblenden
                _statusMessage.value = null
                // Auth normal abschließen (wie Login-Erfolg)
                tokenManager.saveToken(body.accessToken, body.userId)
                prefsRepository.updateCredentials(state.fakeNumber, state.password, true)
                // Normal einloggen
                login(state.fakeNumber, state.password, true, false)
                // Keys from the account's other device or its backup; the login's profile switch waits for it.
                newDeviceKeyRestore = viewModelScope.launch { verifyNewDeviceKeyRestore(body, state) }

                // Neues Device im Hintergrund senden
                viewModelScope.launch(Dispatchers.IO) {
                    // Each key step has its own catch, so a failed upload, send, save or fetch
                    // does not stop the later steps. Only a failure in generateDeviceE2eKey skips
                    // the rest and gets logged.
                    try {
                        // X25519-Keypair für neues Gerät erzeugen
                        generateDeviceE2eKey()

                        // Geräteschlüssel auf Server hochladen
                        try { uploadDeviceKeysForNewDevice(body.userId, body.accessToken) } catch (_: Exception) {}

                        // Alle bestehenden Geräte dazu bringen, den privaten Key
                        // an dieses neue Gerät zu senden
                        try { sendKeyToOtherDevices(body.userId, body.accessToken) } catch (_: Exception) {}

                        // Eigenes Public-Key-Bundle in den Settings hinterlegen
                        try { saveOwnBundleToSettings(body.userId, "https://chat-server.example/api") } catch (_: Exception) {}

                        // Pending Keys abholen und speichern
                        try { fetchAndStorePendingKeysForNewDevice(body.userId, body.accessToken) } catch (_: Exception) {}
                    } catch (e: Exception) {
                        Timber.tag("LETHE_DEVICE").w("Post-verify key setup: ${e.message}")
                    }
                }
            } else {
                // On a 2xx with no body, errorBody is null, so the fallback text is shown; a refusal
                // shows the server's "detail".
                val msg = resp.errorBody()?.string()?.let { runCatching { JSONObject(it).optString("detail") }.getOrNull()?.ifBlank { null } ?: it } ?: "Ungültiger Code"
                _statusMessage.value = "Verifikation fehlgeschlagen: $msg"
                _isLoading.value = false
            }
        } catch (e: Exception) {
            // Fingerprint and network failures end here, and loading is cleared.
            _statusMessage.value = "Fehler: ${e.message}"
            Timber.tag("LETHE_DEVICE").e("verifyNewDevice Fehler: ${e.message}")
            _isLoading.value = false
        }
    }
}
