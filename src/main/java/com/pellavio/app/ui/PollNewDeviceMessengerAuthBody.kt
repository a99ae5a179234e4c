package com.pellavio.app.ui

import com.pellavio.app.data.network.DeviceAuthPollResponse
import com.pellavio.app.data.network.NewDeviceState
import kotlinx.coroutines.delay
import timber.log.Timber

suspend fun MainViewModel.pollNewDeviceMessengerAuthBody(userId: String, body: DeviceAuthPollResponse, state: NewDeviceState) {
        delay(1500)
        // Live-Key-Sync versuchen – bei Erfolg ist kein Backup-Restore
        // und keine Key-Rotation nötig.
        val liveKeySyncSuccess = try {
            // An exception counts as a failed sync, so setup continues with backup restore and key
            // rotation.
            requestLiveKeySyncFromSibling(userId)
        } catch (_: Exception) { false }

        if (liveKeySyncSuccess) {
            Timber.tag("LETHE_KEY_SYNC").i("Geräte-Auth: Live-Key-Sync erfolgreich – Key-Backup-Restore/Key-Rotation übersprungen")
            return
        }
        // Key-Backup wiederherstellen
        restoreKeyBackupIfPresent(body.keyBackup, state.password)
        // Waits 2.5 s after restoring the backup before rotating the key.
        delay(2500)
        // Key rotation once the new device is set up; failures are ignored
        try { rotateEcdhKey { _, _ -> } } catch (_: Exception) {}
}
