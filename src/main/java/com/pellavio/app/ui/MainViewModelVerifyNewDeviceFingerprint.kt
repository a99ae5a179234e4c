package com.pellavio.app.ui

import com.pellavio.app.data.DeviceIdentifier

/**
 * Geräte-Fingerabdruck oder leerer String, falls die Abfrage scheitert.
 */
fun MainViewModel.deviceFingerprint(): String = try {
    DeviceIdentifier.getFingerprint(context)
} catch (e: Exception) {
    ""
}
