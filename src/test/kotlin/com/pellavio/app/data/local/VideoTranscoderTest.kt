package com.pellavio.app.data.local

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Test

class VideoTranscoderTest {
    /** Applies the column-major 4×4 matrix to (r, g, b, 1). */
    private fun apply(m: FloatArray, r: Float, g: Float, b: Float) =
        FloatArray(3) { row -> m[row] * r + m[4 + row] * g + m[8 + row] * b + m[12 + row] }

    @Test
    fun colorMatrixDesaturatesStretchesAndShifts() {
        assertNull(VideoTranscoder.colorAdjustEffect(ColorAdjustments()))

        // No saturation leaves the Rec. 709 luma on all three channels.
        val grey = apply(VideoTranscoder.colorMatrix(ColorAdjustments(saturation = -1f)), 1f, 0f, 0f)
        assertArrayEquals(floatArrayOf(0.2126f, 0.2126f, 0.2126f), grey, 1e-4f)
        // Contrast keeps mid-grey and pushes other values away from it; brightness adds an offset.
        val contrast = VideoTranscoder.colorMatrix(ColorAdjustments(contrast = 1f))
        assertArrayEquals(floatArrayOf(0.5f, 0.5f, 0.5f), apply(contrast, 0.5f, 0.5f, 0.5f), 1e-4f)
        assertArrayEquals(floatArrayOf(0.9f, 0.1f, 0.5f), apply(contrast, 0.7f, 0.3f, 0.5f), 1e-4f)
        val bright = VideoTranscoder.colorMatrix(ColorAdjustments(brightness = 0.2f))
        assertArrayEquals(floatArrayOf(0.4f, 0.1f, 0.6f), apply(bright, 0.3f, 0f, 0.5f), 1e-4f)
    }
}
