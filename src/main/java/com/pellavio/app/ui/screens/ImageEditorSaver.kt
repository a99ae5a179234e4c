/*
 * Writes the source bitmap with the given strokes drawn over it, at canvas size cw×ch, to a file
 * on the IO dispatcher. It then sends that file as an image message, through the group call when
 * isGroup is set and the direct call otherwise. onDismiss runs on every path, including a missing
 * bitmap, a non-positive canvas size or a null export result.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.sendGroupMediaMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ImageEditorSaver(
    private val cw: Int,
    private val ch: Int,
    private val isGroup: Boolean,
    private val viewModel: MainViewModel?,
    private val chatId: String,
    private val onDismiss: () -> Unit,
    private val sourceBitmap: MutableState<Bitmap?>,
    private val context: Context,
    private val pathsSnapshot: List<DrawnPath>
) {
    suspend fun save() {
        val bitmap = sourceBitmap.value
        if (bitmap == null || cw <= 0 || ch <= 0) { onDismiss(); return }
        val outFile = withContext(Dispatchers.IO) {
            exportEditedImageToFile(context, bitmap, pathsSnapshot, cw, ch)
        }
        if (outFile != null) {
            val uri = Uri.fromFile(outFile)
            // With a null viewModel nothing is sent, but the editor still closes.
            if (isGroup) viewModel?.sendGroupMediaMessage("image", chatId, uri)
            else viewModel?.sendMediaMessage(chatId, uri, "image")
        }
        onDismiss()
    }
}
