/*
 * Captures one photo into a timestamped JPEG in the app cache, either as a single shot or, when
 * the HDR conditions hold, as a planned burst whose frames are merged on a background dispatcher.
 * The UI flags shared with the caller are driven here: isMerging is raised once the burst frames
 * are in, and both isCapturing and isMerging are cleared in finally whatever the outcome. Success
 * is reported through onPhotoCaptured with a file Uri. Failures other than cancellation are logged
 * and swallowed, so the callback simply does not fire.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.camera.core.Camera
import androidx.camera.core.ImageCapture
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pellavio.app.media.BurstMerger
import com.pellavio.app.media.ExposureTracker
import com.pellavio.app.media.SensorLimits
import com.pellavio.app.media.VendorExtension
import com.pellavio.app.media.captureBurst
import com.pellavio.app.media.planBurst
import com.pellavio.app.media.takeToFile
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

internal suspend fun capturePhoto(
    context: Context,
    exposureTracker: ExposureTracker,
    imgCapture: ImageCapture,
    executor: Executor,
    camera: Camera,
    onPhotoCaptured: (Uri) -> Unit,
    hdrEnabled: MutableState<Boolean>,
    vendorExtension: MutableState<VendorExtension?>,
    flashMode: MutableIntState,
    sensorLimits: MutableState<SensorLimits?>,
    isMerging: MutableState<Boolean>,
    isCapturing: MutableState<Boolean>,
) {
    // The millisecond timestamp names the file, and mkdirs creates the camera subfolder so the
    // first write into it does not fail.
    val tempFile =
        File(context.cacheDir, "camera/photo_${System.currentTimeMillis()}.jpg")
            .apply { parentFile?.mkdirs() }
    try {
        // Multi-frame burst only with HDR on, no vendor extension and flash off.
        val plan =
            if (hdrEnabled.value &&
                vendorExtension.value == null &&
                flashMode.intValue == ImageCapture.FLASH_MODE_OFF
            ) {
                planBurst(exposureTracker, sensorLimits.value)
            } else {
                null
            }
        if (plan == null) {
            imgCapture.takeToFile(tempFile, executor)
        } else {
            Timber
                .tag("LETHE_CAM")
                .d("Serienaufnahme: $plan (Automatik: ${exposureTracker.exposureNs / 1e6} ms, ISO ${exposureTracker.iso})")
            val frames = captureBurst(camera, imgCapture, plan, executor)
            isMerging.value = true
            // isMerging is set first so the UI can show the merge, which runs on
            // Dispatchers.Default to keep CPU work off the caller's thread.
            withContext(Dispatchers.Default) { BurstMerger.mergeToFile(frames, tempFile) }
        }
        onPhotoCaptured(Uri.fromFile(tempFile))
    } catch (c: CancellationException) {
        // Cancellation is rethrown so the coroutine actually stops instead of being logged as a
        // photo error.
        throw c
    } catch (e: Exception) {
        Timber.tag("LETHE_CAM").e(e, "Foto-Fehler")
    } finally {
        // Running in finally means the flags reset even on failure or cancellation.
        isCapturing.value = false
        isMerging.value = false
    }
}
