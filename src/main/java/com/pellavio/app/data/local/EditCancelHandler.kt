package com.pellavio.app.data.local

import android.os.Handler
import androidx.media3.transformer.Transformer
import java.io.File
import kotlin.jvm.internal.Ref

/** The `transcodeWithEdit` cancellable-continuation `invokeOnCancellation` hook:
 * on cancellation tears down the pending poll + in-flight Transformer and
 * removes any partial output file so no aborted export lingers. */
internal class EditCancelHandler(
    private val handler: Handler,
    private val transformer: Ref.ObjectRef<Transformer?>,
    private val outputFile: File,
) : (Throwable?) -> Unit {
    /**
     * The transformer is read through a shared reference, so one assigned after this handler was
     * built is still cancelled.
     */
    override fun invoke(cause: Throwable?) {
        handler.removeCallbacksAndMessages(null)
        transformer.element?.cancel()
        outputFile.delete()
    }
}
