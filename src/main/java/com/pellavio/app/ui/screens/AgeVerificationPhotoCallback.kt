/*
 * Bridges CameraX's photo-save callback into Compose state: a saved photo publishes its file and
 * moves the liveness flow to UPLOADING, while a failure records a message and moves it to ERROR.
 */
package com.pellavio.app.ui.screens

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.compose.runtime.MutableState
import java.io.File

class AgeVerificationPhotoCallback internal constructor(
    private val photoFile: File,
    private val livenessState: MutableState<LivenessState>,
    private val capturedFile: MutableState<File?>,
    private val errorMessage: MutableState<String?>,
) : ImageCapture.OnImageSavedCallback {

    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
        // The file is set before the state switches, so whatever observes UPLOADING already finds
        // it present.
        capturedFile.value = photoFile

        livenessState.value = LivenessState.UPLOADING
    }

    override fun onError(exc: ImageCaptureException) {
        errorMessage.value = "Foto-Fehler: ${exc.message}"
        livenessState.value = LivenessState.ERROR
    }
}
