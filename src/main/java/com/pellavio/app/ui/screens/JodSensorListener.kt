/*
 * Copies the first value of each sensor reading into the shared JodSensor, where other code reads
 * it; accuracy changes are ignored.
 */
package com.pellavio.app.ui.screens

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener

internal class JodSensorListener(private val jodSensor: JodSensor) : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
        jodSensor.ax = event.values[0]
    }
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
