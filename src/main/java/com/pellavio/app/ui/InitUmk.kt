/*
 * Sets up the UMK from the password. If the server holds an encrypted UMK, it is decrypted.
 * Otherwise a new one is generated, encrypted and uploaded, and partner UMKs are then loaded.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.crypto.CryptoManager
import com.pellavio.app.data.network.UmkUploadRequest

import timber.log.Timber

suspend fun MainViewModel.initUmk(password: String) {
        try {
            val resp = apiService.getUmk()
            if (!resp.isSuccessful) {
                Timber.tag("LETHE_UMK").w("UMK-Abruf fehlgeschlagen: HTTP ${resp.code()}")
                return
            }
            val body = resp.body() ?: return
            if (body.hasUmk && !body.encryptedUmk.isNullOrBlank()) {
                if (!CryptoManager.decryptUmkWithPassword(password, body.encryptedUmk)) {
                    Timber.tag("LETHE_UMK").w("UMK-Entschlüsselung fehlgeschlagen (falsches Passwort?)")
                    return
                }
            } else {
                CryptoManager.generateUmk()
                // When encryption returns null, the upload is skipped but execution still goes on
                // to loadPartnerUmks.
                val enc = CryptoManager.encryptUmkWithPassword(password)
                if (enc != null) apiService.uploadUmk(UmkUploadRequest(enc))
            }
            Timber.tag("LETHE_UMK").i("UMK initialisiert.")
            loadPartnerUmks()
        } catch (e: Exception) {
            Timber.tag("LETHE_UMK").e("initUmk fehlgeschlagen: ${e.message}")
        }
    }
