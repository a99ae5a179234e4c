package com.pellavio.app.data.local

import android.os.Handler
import androidx.media3.transformer.Transformer
import java.io.File

/** The `transcodeWithEdit` cancellable-continuation `invokeOnCancellation` hook:
 * on cancellation tears down the pending poll + in-flight Transformer and
 * removes any partial output file so no aborted export lingers. */
internal class EditCancelHandler(
    private val handler: Handler,
    private val transformer: Transformer?,
    private val outputFile: File,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        handler.removeCallbacksAndMessages(null)
        transformer?.cancel()
        outputFile.delete()
    }
}
