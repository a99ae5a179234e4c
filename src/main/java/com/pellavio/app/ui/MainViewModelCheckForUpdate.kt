package com.pellavio.app.ui

import com.pellavio.app.AppChangelog
import timber.log.Timber

/**
 * Prueft beim App-Start ob eine neue Version verfuegbar ist.
 * Vergleicht die installierte Version "10.4.240" mit dem Eintrag im Server.
 */
suspend fun MainViewModel.checkForUpdate() {
    try {
        val response = apiService.getAppVersion()
        if (response.isSuccessful) {
            val info = response.body() ?: return
            // Nothing happens when the server version is not newer than the installed one.
            if (isNewerVersion(info.version, "10.4.240")) {
                // Changelog: echter Text vom Server (Funktionsbeschreibung) oder
                // lokaler auswahlfaehiger Text -- niemals der generische
                // Server-Dummy "Neue Version verfuegbar".
                val cl = info.changelog
                val realChangelog = if (!cl.isNullOrBlank() && cl != "Neue Version verfügbar") cl
                else AppChangelog.latestShort
                val updateInfo = UpdateInfo(
                    version = info.version,
                    url = info.apkUrl,
                    changelog = realChangelog
                )
                // The pending info is always stored, so the update stays reachable even while
                // snoozed.
                _pendingUpdateInfo.value = updateInfo

                val snoozedUntil = context.getSharedPreferences("lethe_update", android.content.Context.MODE_PRIVATE)
                    .getLong("snoozed_until", 0L)
                // With no stored snooze the default 0 is always in the past, so the dialog shows.
                if (System.currentTimeMillis() >= snoozedUntil) {
                    _updateInfo.value = updateInfo
                }
            }
        }
    } catch (e: Exception) {
        // Failures are only logged, and the update state stays as it was.
        Timber.tag("Update").e("Versions-Check fehlgeschlagen: ${e.message}")
    }
}
