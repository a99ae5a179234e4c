/*
 * Copies a GIF picked by content URI into a uniquely named cache file, then hands that file to the
 * view model's sticker upload and waits for its callback. It deletes the file once the outcome is
 * known and applies the Compose state changes on the main thread.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.pellavio.app.ui.MainViewModel
import java.io.File
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

internal suspend fun importGifSticker(
    context: Context, uri: Uri,
    isProcessing: MutableState<Boolean>, errorMsg: MutableState<String>, phase: MutableState<CreatorPhase>,
    viewModel: MainViewModel, onDismiss: () -> Unit
) {
    // The eight-character slice of a random UUID makes a clash with another import's cache file
    // unlikely.
    val file = File(context.cacheDir, "sticker_gif_${UUID.randomUUID().toString().take(8)}.gif")
    val copied = try { context.contentResolver.openInputStream(uri)?.use { input ->
        file.outputStream().use { output -> input.copyTo(output) }
    }; file.exists() && file.length() > 0 } catch (_: Exception) { false }
    // A null stream, a copy exception or an empty file all lead here. The file is removed and the
    // processing state is reset without any upload.
    if (!copied) { cleanup(file); withContext(Dispatchers.Main) { clearProcessingState(isProcessing, errorMsg, phase) }; return }
    // Suspends until the view model reports the upload outcome through its callback
    val success = suspendCancellableCoroutine<Boolean> { cont ->
        viewModel.uploadSticker(file, { cont.resume(it) }, "image/gif")
    }
    cleanup(file); withContext(Dispatchers.Main) { reportGifResult(success, onDismiss, isProcessing, errorMsg, phase) }
}
