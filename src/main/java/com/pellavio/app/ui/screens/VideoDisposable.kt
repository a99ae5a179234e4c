/*
 * On disposal, hides the soft keyboard, stops any active video recording and unbinds the camera
 * provider. Each step has its own try, so a failure in one does not skip the steps after it.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recording
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class VideoDisposable(
    private val view: View,
    private val activeVideoRecording: MutableState<Recording?>,
    private val videoCameraProvider: MutableState<ProcessCameraProvider?>
) : DisposableEffectResult {
    override fun dispose() {
        try {
            // as? yields null when the service is not an InputMethodManager, and the hide is then
            // skipped.
            val imm =
                view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(view.windowToken, 0)
        } catch (_: Exception) {
        }
        try {
            // This runs before unbinding, so the recording is stopped while its camera is still
            // bound.
            activeVideoRecording.value?.stop()
        } catch (_: Exception) {
        }
        try {
            // unbindAll detaches every use case bound through this provider, not only the video
            // one.
            videoCameraProvider.value?.unbindAll()
        } catch (_: Exception) {
        }
    }
}
