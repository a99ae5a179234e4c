package com.pellavio.app.data.local

import android.os.Handler
import androidx.media3.transformer.Transformer
import java.io.File

/**
 * Cancellation handler for transcodeConcat: removes callbacks, cancels transformer,
 * and deletes the partial output file.
 */
internal class ConcatCancelHandler(
    private val handler: Handler,
    private val transformer: Transformer?,
    private val outputFile: File
) : (Throwable?) -> Unit {

    override fun invoke(e: Throwable?) {
        // Stops the poll first so no progress arrives after cancellation.
        handler.removeCallbacksAndMessages(null)
        transformer?.cancel()
        // Partial output is deleted so no truncated file is left behind.
        outputFile.delete()
    }
}
