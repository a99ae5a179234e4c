package com.pellavio.app.ui

import android.content.SharedPreferences
import kotlinx.coroutines.delay
import timber.log.Timber

/**
 * Key-Sync beim App-Start gegen ein gepairtes Geschwister-Gerät; bei Erfolg wird last_full_sync_at gesetzt.
 * Best-effort: Fehler werden nur geloggt.
 */
internal suspend fun MainViewModel.maybePerformStartupKeySync(userId: String, prefs: SharedPreferences, now: Long) {
    try {
        // Pause of 1.5 s before the sibling request.
        delay(1500)
        val synced = requestLiveKeySyncFromSibling(userId, 4000L)
        if (synced) {
            // The timestamp is written only after a successful sync; a false result or an
            // exception keeps the previous value.
            prefs.edit().putLong("last_full_sync_at", now).apply()
            Timber.tag("LETHE_KEY_SYNC").i("Start-Key-Sync erfolgreich – Partner-UMKs/Gruppen-Keys von Geschwister-Gerät aktualisiert")
        }
    } catch (e: Exception) {
        Timber.tag("LETHE_KEY_SYNC").w("maybePerformStartupKeySync fehlgeschlagen: ${e.message}")
    }
}
