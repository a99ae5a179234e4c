/*
 * Restores the UMK, stored as Base64 in encrypted preferences, into CryptoManager. When the import
 * succeeds, it loads partner UMKs from prefs, saves the conversation keys and then loads the
 * partner UMKs.
 */
package com.pellavio.app.ui

import androidx.security.crypto.EncryptedSharedPreferences
import com.pellavio.app.data.crypto.CryptoManager
import timber.log.Timber

suspend fun MainViewModel.loadUmkFromPrefs() {
    try {
        val prefs = EncryptedSharedPreferences.create(
            "lethe_umk_store", "lethe_umk_master_key", context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
        // With no stored value there is nothing to restore, so it returns without logging.
        val b64 = prefs.getString(UMK_PREF_KEY, null) ?: return
        val ok = CryptoManager.importUmkFromBase64(b64)
        if (ok) {
            Timber.tag("LETHE_UMK").i("UMK aus Prefs geladen (Auto-Restore)")
            loadPartnerUmksFromPrefs()
            saveConversationKeysToPrefs()
            loadPartnerUmks()
        }
    } catch (e: Exception) {
        Timber.tag("LETHE_UMK").w("loadUmkFromPrefs fehlgeschlagen: ${e.message}")
    }
}
