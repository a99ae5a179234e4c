package com.pellavio.app.media

import android.content.Context
import android.net.Uri
import androidx.camera.core.Camera
import androidx.camera.core.ImageCapture
import java.io.File
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/** Neue Datei für ein Foto im Cache-Ordner "camera"; der Zeitstempel in ms benennt sie. */
private fun newPhotoFile(context: Context): File =
    File(context.cacheDir, "camera/photo_${System.currentTimeMillis()}.jpg").apply { parentFile?.mkdirs() }

/** Nimmt ein einzelnes Foto in eine Cache-Datei auf und liefert deren URI. */
suspend fun captureSingleFrame(context: Context, imageCapture: ImageCapture, executor: Executor): Uri {
    val file = newPhotoFile(context)
    imageCapture.takeToFile(file, executor)
    return Uri.fromFile(file)
}

/**
 * Eigene HDR-Aufnahme ohne Hersteller-Modus: plant die Serie aus der mitgeschriebenen Belichtung
 * ([planBurst]), nimmt sie auf ([captureBurst]) und verrechnet sie zu einem JPEG ([BurstMerger]).
 * Liefert die URI der Cache-Datei; Aufnahmefehler gehen an den Aufrufer.
 */
suspend fun captureMultiFrameHdr(
    context: Context,
    imageCapture: ImageCapture,
    camera: Camera,
    executor: Executor,
    tracker: ExposureTracker,
    limits: SensorLimits?,
): Uri {
    val file = newPhotoFile(context)
    val plan = planBurst(tracker, limits)
    Timber.tag("LETHE_CAM").d("Serienaufnahme: $plan (Automatik: ${tracker.exposureNs / 1e6} ms, ISO ${tracker.iso})")
    val frames = captureBurst(camera, imageCapture, plan, executor)
    // Merging is CPU-heavy, so it runs off the caller's (main) thread.
    withContext(Dispatchers.Default) { BurstMerger.mergeToFile(frames, file) }
    return Uri.fromFile(file)
}
