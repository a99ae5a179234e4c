/*
 * Reads a concat export's progress from the Transformer on a Handler and passes it on, reposting
 * itself until the continuation is no longer active or the handler's queue is cleared.
 */
package com.pellavio.app.data.local

import android.os.Handler
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import kotlinx.coroutines.CancellableContinuation

/**
 * Poll runnable for transcodeConcat progress updates (runs every 300ms).
 */
internal class ConcatPollRunnable(
    private val cont: CancellableContinuation<Boolean>,
    private val transformer: Transformer?,
    private val handler: Handler,
    private val progressHolder: ProgressHolder,
    private val onProgress: (Float) -> Unit
) : Runnable {

    override fun run() {
        if (!cont.isActive) return
        transformer?.let { t ->
            if (t.getProgress(progressHolder) == Transformer.PROGRESS_STATE_AVAILABLE) {
                // ProgressHolder.progress is a percentage, so 50 is reported as 0.5f.
                onProgress(progressHolder.progress / 100f)
            }
        }
        handler.postDelayed(this, 300)
    }
}
