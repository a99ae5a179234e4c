package com.pellavio.app.data.local

import android.os.Handler
import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/** The `transcodeWithEdit` Transformer completion listener: stops the
 * progress poll, then resumes the continuation with true on completion
 * (after reporting full progress) or false on error. */
class EditExportListener(
    private val handler: Handler,
    private val onProgress: (Float) -> Unit,
    private val cont: CancellableContinuation<Boolean>,
) : Transformer.Listener {
    /**
     * Stop the poll before the final 1f so no late fraction overwrites it.
     */
    override fun onCompleted(composition: Composition, exportResult: ExportResult) {
        handler.removeCallbacksAndMessages(null)
        onProgress(1f)
        // The isActive check stops the continuation from being resumed after it was cancelled or
        // already resumed.
        if (cont.isActive) cont.resume(true)
    }

    override fun onError(
        composition: Composition,
        exportResult: ExportResult,
        exportException: ExportException,
    ) {
        // The poll stops on failure too; otherwise it would keep re-posting until cancellation.
        handler.removeCallbacksAndMessages(null)
        // Error → resume(false)
        if (cont.isActive) cont.resume(false)
    }
}
