package com.pellavio.app.data.local

import android.os.Handler
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import kotlinx.coroutines.CancellableContinuation

/** The `transcodeWithEdit` poll `Runnable`: while the export is still alive,
 * it reports progress from the polled [ProgressHolder] then re-posts itself
 * every 300 ms; once the job completes/cancels (`cont` inactive) the
 * reschedule stops. */
class EditPollRunnable(
    private val cont: CancellableContinuation<Boolean>,
    private val transformer: Transformer?,
    private val handler: Handler,
    private val progressHolder: ProgressHolder,
    private val onProgress: (Float) -> Unit,
) : Runnable {
    override fun run() {
        // The poll ends once the continuation is no longer active, which breaks the re-post loop.
        if (!cont.isActive) return
        val state = transformer?.getProgress(progressHolder)
        if (state == Transformer.PROGRESS_STATE_AVAILABLE) {
            // Progress comes as a percentage and is converted to 0-1.
            onProgress(progressHolder.progress / 100f)
        }
        // The runnable re-schedules itself, so it runs every 300 ms until the callbacks are
        // removed.
        handler.postDelayed(this, 300)
    }
}
