/*
 * Exports one input with a single Media3 Transformer, scaled to the target height, with optional
 * color adjustment and HDR tone-mapped to SDR. It suspends until the listener resumes with success
 * or failure. One main-looper Handler is shared by the listener, the progress poll and the cancel
 * handler, so clearing its queue in any of them stops polling. Cancelling the coroutine also
 * cancels the export and deletes the output file.
 */
package com.pellavio.app.data.local

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import java.io.File
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Exports [inputUri] to [outputFile] at [targetHeight].
 * Reports 0..1 progress. Returns true on success.
 */
internal suspend fun transcodeOnce(
    context: Context,
    inputUri: Uri,
    outputFile: File,
    targetHeight: Int,
    colorAdjustments: ColorAdjustments?,
    onProgress: (Float) -> Unit
): Boolean = suspendCancellableCoroutine { cont ->
    val mainHandler = Handler(Looper.getMainLooper())
    val holder = ProgressHolder()
    val listener = TranscodeListener(mainHandler, onProgress, cont)

    // The poll and the cancel handler share this instance.
    val transformer = Transformer.Builder(context)
        .addListener(listener)
        .setEncoderFactory(VideoTranscoder.encoderFactory(context, targetHeight))
        .build()

    // The color effect is listed before Presentation, so it runs before the resize. A null
    // adjustment, or a null effect, adds nothing.
    val effects = buildList {
        colorAdjustments?.let { VideoTranscoder.colorAdjustEffect(it) }?.let { add(it) }
        add(Presentation.createForHeight(targetHeight))
    }
    val item = EditedMediaItem.Builder(MediaItem.fromUri(inputUri))
        .setEffects(Effects(emptyList(), effects))
        .build()
    val composition = Composition.Builder(EditedMediaItemSequence.Builder(item).build())
        .setHdrMode(Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL)
        .build()

    // start is called only after the listener is registered, so no completion or error can be
    // missed.
    transformer.start(composition, outputFile.absolutePath)

    val poll = TranscodePollRunnable(cont, transformer, mainHandler, holder, onProgress)
    // The first poll runs 300 ms after the start; the runnable reposts itself from then on.
    mainHandler.postDelayed(poll, 300)

    cont.invokeOnCancellation(TranscodeCancelHandler(mainHandler, transformer, outputFile))
}
