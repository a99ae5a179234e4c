/*
 * Compose disposal result that unregisters the given listener from the sensor manager when the
 * effect leaves composition or restarts.
 */
package com.pellavio.app.ui.screens

import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectResult

class SensorListenerDisposer(
    private val sensorManager: SensorManager,
    private val listener: SensorEventListener
) : DisposableEffectResult {
    override fun dispose() {
        sensorManager.unregisterListener(listener)
    }
}
