package com.pellavio.app.media

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult

/**
 * Schreibt die Belichtung mit, die die Automatik für die Vorschau-Frames wählt (siehe
 * [attachExposureTracker]); [planBurst] liest daraus die Szenenhelligkeit. 0 heißt: noch kein
 * Frame gemeldet. Die Werte kommen auf dem Kamera-Thread an und werden vom Auslöser gelesen.
 */
class ExposureTracker : CameraCaptureSession.CaptureCallback() {

    /** Belichtungszeit des letzten Vorschau-Frames in Nanosekunden. */
    @Volatile var exposureNs: Long = 0L
        private set

    /** ISO des letzten Vorschau-Frames. */
    @Volatile var iso: Int = 0
        private set

    override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
        // A frame that reports only one of the two values leaves the other as it was.
        result.get(CaptureResult.SENSOR_EXPOSURE_TIME)?.let { exposureNs = it }
        result.get(CaptureResult.SENSOR_SENSITIVITY)?.let { iso = it }
    }
}
