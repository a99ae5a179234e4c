package com.pellavio.app.ui

import com.pellavio.app.data.DeviceIdentifier

/** Geräte-Fingerprint dieses Geräts für den Login-Aufruf; bei Fehlern leer. */
internal fun MainViewModel.fingerprintAtLogin(): String = try {
    // Any exception gives an empty fingerprint instead of reaching the caller.
    DeviceIdentifier.getFingerprint(context)
} catch (e: Exception) {
    ""
}
