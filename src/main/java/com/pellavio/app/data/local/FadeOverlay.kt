/*
 * Fades a clip from and to black by returning the same black bitmap for every frame and varying
 * only its alpha with presentation time. All times are in microseconds, and a zero fade length
 * turns that fade off.
 */
package com.pellavio.app.data.local

import android.graphics.Bitmap
import androidx.media3.common.OverlaySettings
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.BitmapOverlay
import androidx.media3.effect.StaticOverlaySettings
import kotlin.math.max

/**
 * [BitmapOverlay] that composites a solid-black rectangle over the video and fades
 * its alpha at the clip edges.
 */
@UnstableApi
internal class FadeOverlay(
    private val blackBitmap: Bitmap,
    private val fadeInUs: Double,
    private val fadeOutUs: Double,
    private val clipDurUs: Double
) : BitmapOverlay() {

    override fun getBitmap(presentationTimeUs: Long): Bitmap = blackBitmap

    override fun getOverlaySettings(presentationTimeUs: Long): OverlaySettings {
        val t = presentationTimeUs.toDouble()
        var alpha = 0.0
        if (fadeInUs > 0 && t < fadeInUs) {
            // With fadeInUs = 1e6, t = 250000 gives alpha 0.75, and t = 0 gives fully black.
            alpha = max(alpha, 1.0 - t / fadeInUs)
        }
        if (fadeOutUs > 0 && clipDurUs > 0 && t > clipDurUs - fadeOutUs) {
            // Alpha ramps from 0 at clipDurUs - fadeOutUs up to 1 at clipDurUs. When the two fades
            // overlap, max keeps the darker value.
            alpha = max(alpha, (t - (clipDurUs - fadeOutUs)) / fadeOutUs)
        }
        alpha = alpha.coerceIn(0.0, 1.0)
        return StaticOverlaySettings.Builder()
            .setAlphaScale(alpha.toFloat())
            .build()
    }
}
