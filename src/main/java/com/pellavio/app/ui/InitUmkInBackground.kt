/*
 * Restores conversation and partner keys from prefs, and fetches or creates the UMK only when none
 * is held locally. A server key is decrypted and saved to prefs. A successful answer without a key
 * leads to a new key being generated, uploaded and saved. Keys are then persisted and partner UMKs
 * loaded.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.crypto.CryptoManager
import com.pellavio.app.data.network.UmkUploadRequest

import timber.log.Timber

suspend fun MainViewModel.initUmkInBackground(password: String) {
        try {
            // Zuerst lokale Keys aus den Prefs laden
            loadConversationKeysFromPrefs()
            loadPartnerUmksFromPrefs()

            if (!CryptoManager.hasUmk()) {
                // Nur wenn kein lokaler Key: Server abfragen
                val resp = apiService.getUmk()
                // loaded stays false when the request fails or decryption fails, and neither case
                // generates a new key.
                var loaded = false
                if (resp.isSuccessful) {
                    val body = resp.body()
                    if (body != null && body.hasUmk && !body.encryptedUmk.isNullOrBlank()) {
                        if (CryptoManager.decryptUmkWithPassword(password, body.encryptedUmk)) {
                            loaded = true
                            saveUmkToPrefs()
                            Timber.tag("LETHE_UMK").i("UMK vom Server geladen")
                        }
                    }
                }
                // Reached only when the server answered successfully and holds no key.
                if (!loaded && resp.isSuccessful && resp.body()?.hasUmk != true) {
                    // Neuer Key generieren
                    CryptoManager.generateUmk()
                    // Returning here on null encryption, or below on a failed upload, skips saving
                    // the generated key and the final persistence and partner loading.
                    val enc = CryptoManager.encryptUmkWithPassword(password) ?: return
                    val uploadResp = apiService.uploadUmk(UmkUploadRequest(enc))
                    if (!uploadResp.isSuccessful) {
                        Timber.tag("LETHE_UMK").e("UMK-Upload fehlgeschlagen: ${uploadResp.code()}")
                        return
                    }
                    saveUmkToPrefs()
                    Timber.tag("LETHE_UMK").i("Neuer UMK generiert und hochgeladen")
                }
            }
            // Nach UMK-Init: Partner-UMKs laden
            loadPartnerUmksFromPrefs() // Lokale Partner-Keys laden
            saveConversationKeysToPrefs() // Aktuelle Keys persistieren
            loadPartnerUmks() // Partner-UMKs laden
        } catch (e: Exception) {
            Timber.tag("LETHE_UMK").e("UMK-Initialisierung fehlgeschlagen: ${e.message}")
        }
    }
