package com.pellavio.app.ui.screens

/**
 * Latest gravity reading of the device (x and y axis, m/s²). The sensor thread writes it and the
 * game loops read it every tick, so the fields are volatile rather than Compose state. Until the
 * first event arrives both axes are 0.
 */
class TndSensorHolder {
    @Volatile var gx: Float = 0f
    @Volatile var gy: Float = 0f
}
