/*
 * Ends the suspended single-file export with true on completion or false on error. Both callbacks
 * first clear the progress poll posted to the shared handler.
 */
package com.pellavio.app.data.local

import android.os.Handler
import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * Listener for transcodeOnce that resumes the coroutine based on export outcome.
 */
internal class TranscodeListener(
    private val handler: Handler,
    private val onProgress: (Float) -> Unit,
    private val cont: CancellableContinuation<Boolean>
) : Transformer.Listener {

    override fun onCompleted(composition: Composition, exportResult: ExportResult) {
        // Clears the handler before sending 1f, so a later poll cannot report a lower value.
        handler.removeCallbacksAndMessages(null)
        onProgress(1f)
        if (cont.isActive) cont.resume(true)
    }

    override fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {
        handler.removeCallbacksAndMessages(null)
        // Failure only resumes with false; the partial output file is left where it is.
        if (cont.isActive) cont.resume(false)
    }
}
