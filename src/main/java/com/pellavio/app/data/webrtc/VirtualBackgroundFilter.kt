/*
 * Sits between the camera capturer and the video source as their CapturerObserver: start and stop
 * pass straight through, and each frame is either forwarded as it is or rebuilt. A rebuild
 * converts the I420 frame to an ARGB bitmap and gets a person mask for it from the provider. It
 * then blends each pixel with a blurred copy or the scaled image and encodes the result as a new
 * I420 frame, which is delivered and then released. An exception anywhere on that path delivers
 * the original frame instead.
 */
package com.pellavio.app.data.webrtc

import android.graphics.Bitmap
import android.graphics.Color
import com.pellavio.app.segmentation.SegmentationProvider
import org.webrtc.CapturerObserver
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame
import timber.log.Timber
import java.nio.ByteBuffer

/**
 * The camera's frame path in a call: while [mode] is BLUR or IMAGE, each frame goes through
 * [segmentation] and the background behind the person is blurred or replaced by [image] (black
 * while none is set) before the frame reaches [target].
 */
internal class VirtualBackgroundFilter : CapturerObserver {
    /** The camera's video source, once the camera runs. */
    @Volatile var target: CapturerObserver? = null
    @Volatile var mode = VirtualBackgroundMode.NONE
    @Volatile var segmentation: SegmentationProvider? = null
    @Volatile var image: Bitmap? = null

    override fun onCapturerStarted(success: Boolean) { target?.onCapturerStarted(success) }
    override fun onCapturerStopped() { target?.onCapturerStopped() }

    override fun onFrameCaptured(frame: VideoFrame) {
        // Without a target the frame is dropped, not forwarded.
        val target = target ?: return
        val provider = segmentation
        // The provider is read once into a local, so the null check and the later use see the same
        // value.
        if (mode == VirtualBackgroundMode.NONE || provider == null) return target.onFrameCaptured(frame)
        val replaced = try {
            replaceBackground(frame, provider)
        } catch (e: Exception) {
            Timber.tag("LETHE_VIDEO").w(e, "Virtual background failed")
            // A failed conversion or segmentation still delivers the camera frame, so the video
            // continues.
            return target.onFrameCaptured(frame)
        }
        target.onFrameCaptured(replaced)
        // Drops this method's reference to the new frame once it has been delivered.
        replaced.release()
    }

    private fun replaceBackground(frame: VideoFrame, provider: SegmentationProvider): VideoFrame {
        // toI420 may convert a texture frame to planar memory; a null result throws here and takes
        // the fallback in onFrameCaptured.
        val i420 = frame.buffer.toI420()!!
        val w = i420.width
        val h = i420.height
        // BT.601-style YUV to RGB per pixel. Chroma is 4:2:0, so pixel (x, y) reads U and V at
        // (x/2, y/2). Example: Y 100 with U and V both 128 gives gray 100, 100, 100.
        val pixels = IntArray(w * h) { i ->
            val x = i % w
            val y = i / w
            val luma = i420.dataY.get(y * i420.strideY + x).toInt() and 0xFF
            val u = (i420.dataU.get(y / 2 * i420.strideU + x / 2).toInt() and 0xFF) - 128
            val v = (i420.dataV.get(y / 2 * i420.strideV + x / 2).toInt() and 0xFF) - 128
            Color.rgb(channel(luma + 1.402f * v), channel(luma - 0.344f * u - 0.714f * v), channel(luma + 1.772f * u))
        }
        i420.release()
        val picture = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
        // Rotation 0: the mask lies in the frame's own coordinates.
        val mask = provider.segment(picture, 0)
        val behind = if (mode == VirtualBackgroundMode.BLUR) {
            // A cheap blur: shrink each side to a sixteenth, then scale back with filtering, e.g.
            // 1280x720 to 80x45 and back. maxOf keeps at least one pixel for narrow frames. The
            // image is stretched to the exact frame size.
            Bitmap.createScaledBitmap(Bitmap.createScaledBitmap(picture, maxOf(1, w / 16), maxOf(1, h / 16), true), w, h, true)
        } else image?.let { Bitmap.createScaledBitmap(it, w, h, true) }
        // With no image in IMAGE mode the array stays zero, so the background becomes black.
        val back = IntArray(w * h).also { behind?.getPixels(it, 0, w, 0, 0, w, h) }
        // Chroma planes round up, e.g. width 641 gives 321 columns.
        val cw = (w + 1) / 2
        val planeY = ByteBuffer.allocateDirect(w * h)
        val planeU = ByteBuffer.allocateDirect(cw * ((h + 1) / 2))
        val planeV = ByteBuffer.allocateDirect(cw * ((h + 1) / 2))
        for (y in 0 until h) for (x in 0 until w) {
            // This is the nearest mask cell for the pixel. Its value weights the camera pixel
            // against the background: 1 keeps the person, 0 keeps the background. Example: with a
            // 256x144 mask and a 1280x720 frame, pixel (640, 360) reads cell (128, 72).
            val person = mask.buffer[y * mask.height / h * mask.width + x * mask.width / w]
            val p = pixels[y * w + x]
            val b = back[y * w + x]
            val r = Color.red(p) * person + Color.red(b) * (1 - person)
            val g = Color.green(p) * person + Color.green(b) * (1 - person)
            val bl = Color.blue(p) * person + Color.blue(b) * (1 - person)
            planeY.put(y * w + x, channel(0.299f * r + 0.587f * g + 0.114f * bl).toByte())
            // Each 2x2 block takes its chroma from its top-left pixel, without averaging.
            if (x % 2 == 0 && y % 2 == 0) {
                planeU.put(y / 2 * cw + x / 2, channel(128 - 0.169f * r - 0.331f * g + 0.5f * bl).toByte())
                planeV.put(y / 2 * cw + x / 2, channel(128 + 0.5f * r - 0.419f * g - 0.081f * bl).toByte())
            }
        }
        // Rotation and timestamp are copied, so orientation and timing downstream stay the same.
        return VideoFrame(JavaI420Buffer.wrap(w, h, planeY, w, planeU, cw, planeV, cw, null), frame.rotation, frame.timestampNs)
    }

    /**
     * Truncates, then clamps: -3.7 becomes 0 and 300.2 becomes 255.
     */
    private fun channel(value: Float) = value.toInt().coerceIn(0, 255)
}
