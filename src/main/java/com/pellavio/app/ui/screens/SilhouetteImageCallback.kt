package com.pellavio.app.ui.screens

import android.media.Image
import com.pedro.encoder.input.video.Camera2ApiManager
import com.pellavio.app.data.local.LiveSilhouetteFilter
import com.pellavio.app.segmentation.SegmentationProvider
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

// ── NV21 ImageCallback für Silhouetten-Segmentierung ─────────────────────────
// Konvertiert CAMERA2-YUV_420_888-Frames in einen Bitmap.
// Die Segmentierung (Personen-Maske) läuft auf einem separaten Executor
// und nutzt einen AtomicBoolean als "busy"-Flag, um Frame-Stau zu vermeiden.

class SilhouetteImageCallback(
    private val silhouetteFilter: LiveSilhouetteFilter,
    private val silhouetteProc: AtomicBoolean,
    private val silhouetteExecutor: ExecutorService,
    private val segmentationProvider: SegmentationProvider,
) : Camera2ApiManager.ImageCallback {
    /**
     * Accepts a frame only when the effect is on and no earlier frame is still being segmented.
     * Frames arriving in between are dropped, not queued.
     */
    override fun onImageAvailable(image: Image) {
        // Nur wenn Silhouette-Effekt aktiv ist UND der letzte Frame schon fertig segmentiert wurde
        if (!silhouetteFilter.isEnabled || !silhouetteProc.compareAndSet(false, true)) return
        val w = image.width; val h = image.height
        val yPlane = image.planes[0]; val uPlane = image.planes[1]; val vPlane = image.planes[2]
        // U and V are both read with V's row and pixel stride, so the two chroma planes must share
        // the same layout.
        val yRowStride = yPlane.rowStride; val uvRowStride = vPlane.rowStride
        val uvPixelStride = vPlane.pixelStride

        // NV21-Puffer: Y-Plane + interleaved VU (NV21 = U/V vertauscht)
        val buf = ByteArray(w * h * 3 / 2)

        // Y-Plane kopieren (Zeile für Zeile, um Padding zu überspringen)
        val yBuf = yPlane.buffer
        for (row in 0 until h) {
            yBuf.position(row * yRowStride)
            yBuf.get(buf, row * w, w)
        }

        // VU interleaved (NV21: V zuerst, dann U)
        val uBuf = uPlane.buffer; val vBuf = vPlane.buffer
        // Chroma starts right after luma. For 320×240 it starts at 76800, and buf holds 115200
        // bytes. With odd sizes, the integer halving drops the last row and column.
        val uvBase = w * h
        for (row in 0 until h / 2) {
            for (col in 0 until w / 2) {
                val srcIdx = row * uvRowStride + col * uvPixelStride
                val dstIdx = uvBase + row * w + col * 2
                vBuf.position(srcIdx); buf[dstIdx] = vBuf.get()
                uBuf.position(srcIdx); buf[dstIdx + 1] = uBuf.get()
            }
        }

        // Every pixel is copied into a fresh buf before this returns, so the background task never
        // reads image.
        silhouetteExecutor.execute {
            // The finally block clears the busy flag on every path, including a null bitmap and an
            // exception. Without it, no later frame would be accepted.
            try {
                val bitmap = nv21ToBitmap(buf, w, h) ?: return@execute
                val mask = segmentationProvider.segment(bitmap, 90)
                if (mask != null) silhouetteFilter.updateMask(mask.buffer, mask.width, mask.height)
                bitmap.recycle()
            } catch (e: Exception) {
                Timber.tag("CreatorLive").w("Segmentierung fehlgeschlagen: ${e.message}")
            } finally { silhouetteProc.set(false) }
        }
    }
}
