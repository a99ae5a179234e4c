package com.pellavio.app.media

import android.content.Context
import android.net.Uri
import androidx.camera.core.Camera
import androidx.camera.core.ImageCapture
import java.io.File
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.pellavio.app.ui.screens.capturePhoto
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
    // The screen's capture (burst, merge) with HDR on, no vendor mode and the flash off.
    var captured: Uri? = null
    capturePhoto(
        context, tracker, imageCapture, executor, camera, { captured = it },
        hdrEnabled = mutableStateOf(true), vendorExtension = mutableStateOf(null),
        flashMode = mutableIntStateOf(ImageCapture.FLASH_MODE_OFF), sensorLimits = mutableStateOf(limits),
        isMerging = mutableStateOf(false), isCapturing = mutableStateOf(true),
    )
    return captured ?: throw IllegalStateException("Serienaufnahme fehlgeschlagen")
}
