/*
 * Runs two checks on the photo path under Robolectric with native graphics. The first builds four
 * JPEG frames of one known grey ramp, each with its own random noise. It merges them with
 * BurstMerger.mergeToFile and measures the merged result and a single frame against the noiseless
 * ramp. The second calls the suspend capturePhoto inside runBlocking, with a proxy Camera, an
 * inline executor and Compose state holders. It then reads back the photo callback and the two
 * flags.
 */
package com.pellavio.app.chatmedia

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.ImageCapture
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.pellavio.app.media.BurstMerger
import com.pellavio.app.media.CapturedJpeg
import com.pellavio.app.media.ExposureTracker
import com.pellavio.app.media.VendorExtension
import com.pellavio.app.ui.screens.capturePhoto
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.Executor
import kotlin.random.Random

/**
 * The in-app camera's photo path without a camera device: the HDR burst's frames merge into one
 * less noisy photo, and a capture that the camera cannot take reports no photo and frees the shutter.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraCaptureTest {
    /**
     * Robolectric's application context; its cacheDir holds the merged file and capturePhoto
     * receives it.
     */
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    /** A grey scene with its own sensor noise, as one frame of the burst. */
    private fun noisyFrame(seed: Int): CapturedJpeg {
        // Seeding per frame makes the noise repeatable across runs and different between frames,
        // so averaging them has something to cancel.
        val rnd = Random(seed)
        val bmp = Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888)
        for (y in 0 until 64) for (x in 0 until 96) {
            // The scene is the ramp 80 + x, running 80..175 across the 96 columns, and nextInt
            // adds -20..20 because its upper bound is exclusive. At x = 10 a pixel lands in
            // 70..110. All values stay within 60..195, so coerceIn never changes one here.
            val v = (80 + x + rnd.nextInt(-20, 21)).coerceIn(0, 255)
            // The same v in red, green and blue gives grey, and 0xFF in the top byte makes it
            // opaque.
            bmp.setPixel(x, y, (0xFF shl 24) or (v shl 16) or (v shl 8) or v)
        }
        // Quality 95 still adds some JPEG error on top of the random noise, and noise() measures
        // both.
        val out = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        return CapturedJpeg(out.toByteArray(), 0)
    }

    /** Mean distance of each pixel from the noiseless scene. */
    private fun noise(bmp: Bitmap): Double {
        var sum = 0.0
        // Only the low byte (blue) is read, which is enough because every pixel is grey. The
        // expected value is recomputed from x, so the bitmap must keep the frames' geometry.
        for (y in 0 until bmp.height) for (x in 0 until bmp.width) sum += Math.abs((bmp.getPixel(x, y) and 0xFF) - (80 + x).coerceAtMost(255))
        return sum / (bmp.width * bmp.height)
    }

    @Test
    fun burstFramesMergeIntoOneLessNoisyPhoto() {
        // Seeds 1 to 4 give four frames of the same scene with different noise.
        val frames = (1..4).map { noisyFrame(it) }
        val out = File(context.cacheDir, "merged.jpg")
        assertTrue(BurstMerger.mergeToFile(frames, out))
        val merged = out.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // The width check guards noise(), which maps each column x back to the ramp value 80 + x.
        assertEquals(96, merged.width)
        val single = BitmapFactory.decodeByteArray(frames[0].bytes, 0, frames[0].bytes.size)
        // The failure message carries both measured values so a regression shows by how much the
        // merge missed.
        assertTrue("merged ${noise(merged)} < single ${noise(single)}", noise(merged) < noise(single))
    }

    @Test
    fun captureWithoutACameraReportsNoPhotoAndFreesTheShutter() {
        // A camera whose controls are not Camera2's, as a stand-in for a device that cannot shoot the burst.
        val control = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CameraControl::class.java)) { _, _, _ -> null } as CameraControl
        // The proxy answers getCameraControl with the proxy control and returns null for every
        // other method.
        val camera = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Camera::class.java)) { _, m, _ ->
            if (m.name == "getCameraControl") control else null
        } as Camera
        var photo: android.net.Uri? = null
        // Starts true as if the shutter had just been pressed; the test expects capturePhoto to
        // reset it.
        val isCapturing = mutableStateOf(true)
        val isMerging = mutableStateOf(false)
        // runBlocking keeps the asserts from running until capturePhoto returns, and the Executor
        // runs each task inline on this thread.
        runBlocking {
            capturePhoto(
                context, ExposureTracker(), ImageCapture.Builder().build(), Executor { it.run() }, camera, { photo = it },
                hdrEnabled = mutableStateOf(true), vendorExtension = mutableStateOf<VendorExtension?>(null),
                flashMode = mutableIntStateOf(ImageCapture.FLASH_MODE_OFF), sensorLimits = mutableStateOf(null),
                isMerging = isMerging, isCapturing = isCapturing,
            )
        }
        // The photo callback never ran.
        assertNull(photo)
        assertFalse(isCapturing.value)
        assertFalse(isMerging.value)
    }
}
