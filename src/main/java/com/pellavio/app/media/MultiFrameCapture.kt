/*
 * Sets up and runs multi-frame still captures on CameraX, using Camera2 interop for manual sensor
 * settings. Sensor limits from readSensorLimits and the exposureNs and iso values of an
 * ExposureTracker go into planBurst, which returns a BurstPlan. captureBurst takes that plan,
 * applies any manual exposure it holds, and then collects the frames one at a time through
 * takeJpeg. awaitOn turns Guava futures into suspending calls, for the Camera2 option request and
 * for loading the extensions manager in pickVendorExtension. Manual options last only for the
 * length of one burst, because captureBurst clears them when it finishes.
 */
package com.pellavio.app.media

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.camera2.interop.CaptureRequestOptions
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.extensions.ExtensionMode
import androidx.camera.extensions.ExtensionsManager
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.ranges.coerceIn
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import timber.log.Timber

/**
 * Frame count for every plan except one whose effective ISO is 1,600 or more, which gets 4 frames.
 */
private const val BRIGHT_FRAMES = 3
private const val EXPOSURE_SETTLE_MS = 250L
private const val LOW_LIGHT_EXPOSURE_NS = 16_000_000L
private const val LOW_LIGHT_ISO = 800
/**
 * Lower limit for SENSOR_FRAME_DURATION: a 20 ms exposure runs at 33.3 ms per frame, while a 50 ms
 * exposure keeps 50 ms.
 */
private const val MIN_FRAME_DURATION_NS = 33_333_333L
private const val TAG = "LETHE_CAM"
/**
 * planBurst only moves measured exposures longer than this toward it, raising ISO to make up the
 * difference.
 */
private const val TARGET_EXPOSURE_NS = 20_000_000L

/**
 * Nimmt eine Serie von [BurstPlan.frames] JPEGs auf. Enthält der Plan eine
 * Belichtungsvorgabe, wird sie vorher manuell gesetzt und nach der Serie wieder
 * entfernt; lehnt die Kamera sie ab, läuft die Serie mit Automatik.
 */
suspend fun captureBurst(
    camera: Camera,
    imageCapture: ImageCapture,
    plan: BurstPlan,
    executor: Executor
): List<CapturedJpeg> {
    val control = Camera2CameraControl.from(camera.cameraControl)
    // Set to true before the await, so a non-cancellation failure of the request still reaches the
    // clear in the finally below.
    var manualExposure = false
    // planBurst fills in both values or neither, so a plan from it either goes fully manual or
    // stays fully automatic.
    if (plan.exposureNs != null && plan.iso != null) {
        try {
            val options = CaptureRequestOptions.Builder()
                .setCaptureRequestOption(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF)
                .setCaptureRequestOption(CaptureRequest.SENSOR_EXPOSURE_TIME, plan.exposureNs)
                .setCaptureRequestOption(CaptureRequest.SENSOR_SENSITIVITY, plan.iso)
                .setCaptureRequestOption(
                    CaptureRequest.SENSOR_FRAME_DURATION,
                    max(plan.exposureNs, MIN_FRAME_DURATION_NS))
                .build()
            manualExposure = true
            control.setCaptureRequestOptions(options).awaitOn(executor)
            // Dem Sensor Zeit geben, bis die neue Belichtung in den Frames ankommt.
            delay(EXPOSURE_SETTLE_MS)
        } catch (e: Exception) {
            // The finally below is never reached from here, so a cancelled burst clears the
            // options itself before rethrowing.
            if (e is CancellationException) {
                control.clearCaptureRequestOptions()
                throw e
            }
            Timber.tag(TAG).w(e, "Manuelle Belichtung abgelehnt, Serie mit Automatik")
        }
    }
    try {
        val frames = ArrayList<CapturedJpeg>(plan.frames)
        try {
            // Each takeJpeg suspends until its frame arrives, so the frames are taken one after
            // another, never overlapping.
            repeat(plan.frames) { frames.add(imageCapture.takeJpeg(executor)) }
        } catch (e: Exception) {
            // A failure on the first frame propagates to the caller. A later failure returns the
            // frames captured up to that point.
            if (e is CancellationException || frames.isEmpty()) throw e
            // Die bereits erfassten Frames werden verrechnet, statt alles zu verwerfen.
            Timber.tag(TAG)
                .w(e, "Serienbild ${frames.size + 1} fehlgeschlagen, verrechne ${frames.size}")
        }
        return frames
    } finally {
        // Clearing removes the manual values, so later captures run with automatic exposure again.
        if (manualExposure) control.clearCaptureRequestOptions()
    }
}

/** Speichert eine Aufnahme direkt in [file]. */
suspend fun ImageCapture.takeToFile(
    file: File,
    executor: Executor
) = suspendCancellableCoroutine<Unit> { cont ->
    takePicture(
        ImageCapture.OutputFileOptions.Builder(file).build(),
        executor,
        object : ImageCapture.OnImageSavedCallback {
            override fun onImageSaved(output: ImageCapture.OutputFileResults) = cont.resume(Unit)
            override fun onError(exception: ImageCaptureException) =
                cont.resumeWithException(exception)
        })
}

/** Hängt den [tracker] als Capture-Callback an die Vorschau-Session. */
fun attachExposureTracker(builder: Preview.Builder, tracker: ExposureTracker) {
    // The tracker is registered on the preview's capture session, so it receives results for the
    // preview frames.
    Camera2Interop.Extender(builder).setSessionCaptureCallback(tracker)
}

/**
 * Returns null if reading throws. Either range can also be null on its own, and planBurst then
 * skips manual exposure.
 */
fun readSensorLimits(camera: Camera): SensorLimits? = try {
    val info = Camera2CameraInfo.from(camera.cameraInfo)
    val capabilities = info.getCameraCharacteristic(
        CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
    SensorLimits(
        capabilities?.contains(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR) == true,
        info.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE),
        info.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)
    )
} catch (e: Exception) {
    Timber.tag(TAG).w(e, "Sensor-Grenzen nicht lesbar")
    null
}

/**
 * Example: 40 ms at ISO 400 gives a product of 1.6e10, so the target is 20 ms at ISO 800 (when in
 * range), which yields 3 frames. 66 ms at ISO 800 gives ISO 2,640 and 4 frames.
 */
fun planBurst(tracker: ExposureTracker, limits: SensorLimits?): BurstPlan {
    val measuredExposure = tracker.exposureNs
    val measuredIso = tracker.iso
    // Zero or negative readings count as unknown and get the default automatic plan.
    if (measuredExposure <= 0 || measuredIso <= 0) {
        return BurstPlan(BRIGHT_FRAMES, null, null)
    }
    // The scene counts as bright only when both readings are under their thresholds. If either one
    // reaches its threshold, planning goes on.
    if (measuredExposure < LOW_LIGHT_EXPOSURE_NS && measuredIso < LOW_LIGHT_ISO) {
        return BurstPlan(BRIGHT_FRAMES, null, null)
    }
    val isoRange = limits?.isoRange
    val exposureRange = limits?.exposureRange
    var targetExposure: Long? = null
    var targetIso: Int? = null
    // For exposures of 20 ms or less, no manual values are set, and the frame count depends on the
    // measured ISO.
    if (limits != null && limits.manualSensor && isoRange != null && exposureRange != null &&
        measuredExposure > TARGET_EXPOSURE_NS
    ) {
        // Gleiche Lichtmenge (Belichtung × ISO) bei kürzerer Belichtung erreichen.
        val exposureProduct = measuredExposure.toDouble() * measuredIso
        val shorterExposure = TARGET_EXPOSURE_NS.coerceIn(exposureRange.lower, exposureRange.upper)
        targetIso = (exposureProduct / shorterExposure).roundToLong().toInt()
            .coerceIn(isoRange.lower, isoRange.upper)
        // Exposure is recomputed from the clamped ISO to keep the product where possible, and it
        // is capped at the measured exposure so it never gets longer.
        targetExposure = (exposureProduct / targetIso).roundToLong()
            .coerceIn(exposureRange.lower, min(exposureRange.upper, measuredExposure))
    }
    val effectiveIso = targetIso ?: measuredIso
    val frames = if (effectiveIso >= 1_600) 4 else BRIGHT_FRAMES
    return BurstPlan(frames, targetExposure, targetIso)
}

suspend fun ImageCapture.takeJpeg(executor: Executor): CapturedJpeg = suspendCancellableCoroutine { cont ->
    takePicture(executor, object : ImageCapture.OnImageCapturedCallback() {
        override fun onCaptureSuccess(image: ImageProxy) {
            try {
                // error() throws IllegalStateException, and the catch below hands it to the
                // caller.
                if (image.format != ImageFormat.JPEG) {
                    error("Unerwartetes Bildformat ${image.format}")
                }
                val buffer = image.planes[0].buffer
                // Rewinding makes the copy start at the beginning of the buffer, wherever its
                // position was left.
                buffer.rewind()
                val bytes = ByteArray(buffer.remaining())
                buffer.get(bytes)
                cont.resume(CapturedJpeg(bytes, image.imageInfo.rotationDegrees))
            } catch (e: Exception) {
                cont.resumeWithException(e)
            } finally {
                // The image is closed on success and on failure, and only after its bytes have
                // been copied into a separate array.
                image.close()
            }
        }

        override fun onError(exception: ImageCaptureException) = cont.resumeWithException(exception)
    })
}

/** Wartet auf einen Guava-Future *suspendierend*, ohne den aufrufenden Thread zu blockieren. */
suspend fun <T> ListenableFuture<T>.awaitOn(executor: Executor): T =
    suspendCancellableCoroutine { cont ->
        addListener({
            // The listener runs only after the future has completed, so get() returns without
            // waiting. ExecutionException is unwrapped to its cause.
            try { cont.resume(get()) }
            catch (e: ExecutionException) { cont.resumeWithException(e.cause ?: e) }
            catch (e: Exception) { cont.resumeWithException(e) }
        }, executor)
    }

// ─── VendorExtension ───────────────────────────────────────────────────────

/**
 * Sucht die erste verfügbare Kamera-Extension (HDR, Auto, Nacht) für [base].
 * Liefert `null`, wenn keine verfügbar ist oder die Extensions nicht geladen werden können.
 */
suspend fun pickVendorExtension(
    context: Context,
    provider: ProcessCameraProvider,
    base: CameraSelector,
    executor: Executor
): VendorExtension? = try {
    val manager = ExtensionsManager.getInstanceAsync(context, provider).awaitOn(executor)
    // The order of this list sets the priority: HDR first, then AUTO, then NIGHT.
    val mode = listOf(ExtensionMode.HDR, ExtensionMode.AUTO, ExtensionMode.NIGHT)
        .firstOrNull { manager.isExtensionAvailable(base, it) }
    if (mode != null) {
        VendorExtension(mode, manager.getExtensionEnabledCameraSelector(base, mode))
    } else {
        null
    }
} catch (e: Exception) {
    // Cancellation is rethrown so that a cancelled caller is not mistaken for a device without
    // extensions.
    if (e is CancellationException) throw e
    Timber.tag(TAG).w(e, "Kamera-Extensions nicht verfügbar")
    null
}
