package com.pellavio.app.media

import android.util.Range

/**
 * Was der Sensor an manueller Belichtung erlaubt (siehe [readSensorLimits]); null-Bereiche meldet
 * die Kamera nicht.
 */
data class SensorLimits(
    val manualSensor: Boolean,
    val isoRange: Range<Int>?,
    val exposureRange: Range<Long>?,
)
