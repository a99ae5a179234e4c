// STAND-IN: ML Kit selfie segmentation is not served by any registry here. This replaces the ML
// Kit backend of [SegmentationProvider] with a plain colour segmentation: pixels that differ from
// the frame's mean border colour count as foreground.
package com.pellavio.app.segmentation

import android.graphics.Bitmap
import android.graphics.Color
import javax.inject.Inject
import kotlin.math.abs

class MlKitSegmentationProvider @Inject constructor() : SegmentationProvider {

    override fun segment(bitmap: Bitmap, rotationDegrees: Int): SegmentationMask {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        var r = 0L; var g = 0L; var b = 0L; var n = 0L
        for (y in 0 until h) for (x in 0 until w) {
            if (x != 0 && y != 0 && x != w - 1 && y != h - 1) continue
            val p = pixels[y * w + x]
            r += Color.red(p); g += Color.green(p); b += Color.blue(p); n++
        }
        val br = (r / n.coerceAtLeast(1)).toInt()
        val bg = (g / n.coerceAtLeast(1)).toInt()
        val bb = (b / n.coerceAtLeast(1)).toInt()
        // Confidence grows with the colour distance from the border; 96 levels apart is certain.
        val buffer = FloatArray(w * h) { i ->
            val p = pixels[i]
            val d = abs(Color.red(p) - br) + abs(Color.green(p) - bg) + abs(Color.blue(p) - bb)
            (d / 96f).coerceIn(0f, 1f)
        }
        return SegmentationMask(buffer, w, h)
    }

    override fun close() = Unit
}
