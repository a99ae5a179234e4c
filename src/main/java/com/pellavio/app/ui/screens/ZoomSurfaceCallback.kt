/*
 * Ties the camera preview to the OpenGlView surface: the preview starts when the surface is
 * created and stops when it is destroyed.
 */
package com.pellavio.app.ui.screens

import android.view.SurfaceHolder
import androidx.compose.runtime.MutableFloatState
import com.pedro.encoder.input.video.CameraHelper
import com.pedro.library.rtmp.RtmpCamera2

// ── Surface-Callback für Zoom-Initialisierung ────────────────────────────────
// Startet Kamera-Preview sobald die OpenGlView-Surface bereit ist, übernimmt
// den maximalen Zoom der Kamera und setzt den initialen Zoom auf 0.7.

class ZoomSurfaceCallback(
    private val cam: RtmpCamera2,
    private val config: LiveStreamConfig,
    private val maxZoom: MutableFloatState,
) : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) {
        // The isOnPreview check keeps a recreated surface from starting a second preview.
        if (!cam.isOnPreview) {
            // Any lens mode other than FRONT uses the back camera.
            val facing = if (config.lensMode == LensMode.FRONT) CameraHelper.Facing.FRONT else CameraHelper.Facing.BACK
            cam.startPreview(facing, 1920, 1080, 30, 90)
            // The camera's upper zoom bound is stored in maxZoom and is never below 1.
            val max = cam.getZoomRange().upper.toFloat().coerceAtLeast(1f)
            maxZoom.floatValue = max
            cam.setZoom(0.7f)
        }
    }
    override fun surfaceChanged(h: SurfaceHolder, f: Int, w: Int, ht: Int) {}
    override fun surfaceDestroyed(h: SurfaceHolder) {
        // Stops only a running preview, so the next surfaceCreated can start it again.
        if (cam.isOnPreview) cam.stopPreview()
    }
}
