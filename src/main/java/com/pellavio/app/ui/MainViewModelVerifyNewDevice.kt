package com.pellavio.app.ui

import com.pellavio.app.data.network.DeviceVerifyResponse
import com.pellavio.app.data.network.NewDeviceState
import kotlinx.coroutines.delay
import timber.log.Timber

/**
 * Nach der Geräte-Verifikation: zuerst Live-Key-Sync vom Geschwistergerät
 * versuchen; schlägt er fehl, Key-Backup wiederherstellen und danach den
 * ECDH-Key rotieren.
 */
internal suspend fun MainViewModel.verifyNewDeviceKeyRestore(body: DeviceVerifyResponse, state: NewDeviceState) {
    delay(1500L)
    val synced = try {
        requestLiveKeySyncFromSibling(body.userId)
    } catch (e: Exception) {
        false
    }
    if (synced) {
        Timber.tag("LETHE_KEY_SYNC")
            .i("Geräte-Verifikation: Live-Key-Sync erfolgreich – Key-Backup-Restore/Key-Rotation übersprungen")
        return
    }
    restoreKeyBackupIfPresent(body.keyBackup, state.password)
    delay(2500L)
    try {
        rotateEcdhKey { ok, message ->
            Timber.tag("LETHE_KEYS").d("Key-Rotation nach Geräte-Verifikation: $ok – $message")
        }
    } catch (e: Exception) {
        // Rotationsfehler werden bewusst ignoriert
    }
}
