/*
 * On effect disposal, unregisters the listener from all its sensors, so no further readings update
 * JodSensor.
 */
package com.pellavio.app.ui.screens

import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectResult

internal class UnregisterJodSensorListener(
    private val sensorManager: SensorManager,
    private val listener: JodSensorListener
) : DisposableEffectResult {
    override fun dispose() {
        sensorManager.unregisterListener(listener)
    }
}
