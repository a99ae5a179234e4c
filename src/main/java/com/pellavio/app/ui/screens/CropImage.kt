/*
 * Crops the editor's current image to the on-screen crop rectangle. cropImage decodes the image
 * behind currentImageUri, scales the rectangle from canvas pixels to bitmap pixels, and writes the
 * cut-out as a JPEG in the app cache, exposed through a FileProvider URI. It then switches to the
 * main dispatcher to publish that URI, clear strokes and text overlays, and reset cropInitialized.
 * If anything fails, the image stays as it was. In every case it clears isApplyingCrop and returns
 * the tool to DRAW.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun cropImage(
    context: Context,
    snapSize: Long,
    snapLeft: Float, snapTop: Float, snapRight: Float, snapBottom: Float,
    currentImageUri: MutableState<Uri>,
    strokes: SnapshotStateList<DrawingStroke>,
    textOverlays: SnapshotStateList<TextOverlay>,
    cropInitialized: MutableState<Boolean>,
    isApplyingCrop: MutableState<Boolean>,
    activeTool: MutableState<EditorTool>,
) {
    // snapSize is a packed IntSize: width in the high 32 bits, height in the low 32 bits
    val canvasWidth = (snapSize shr 32).toInt()
    val canvasHeight = (snapSize and 0xFFFFFFFFL).toInt()
    val newUri = try {
        val bitmap = context.contentResolver.openInputStream(currentImageUri.value)
            ?.let { stream ->
                val decoded = BitmapFactory.decodeStream(stream)
                stream.close()
                decoded
            }
        // A null decode or a canvas width of 0 or 1 yields no new URI.
        if (bitmap != null && canvasWidth > 1) {
            // Canvas coordinates are scaled separately per axis: a 2000-pixel-wide bitmap on a
            // 1000-wide canvas gives scaleX 2, so snapLeft 100 maps to x 200.
            val scaleX = bitmap.width.toFloat() / canvasWidth
            val scaleY = bitmap.height.toFloat() / canvasHeight
            val x = (snapLeft * scaleX).toInt().coerceIn(0, bitmap.width - 1)
            val y = (snapTop * scaleY).toInt().coerceIn(0, bitmap.height - 1)
            // Width and height are clamped to at least 1 and to what remains past x or y, so the
            // region never runs outside the bitmap.
            val w = ((snapRight - snapLeft) * scaleX).toInt().coerceIn(1, bitmap.width - x)
            val h = ((snapBottom - snapTop) * scaleY).toInt().coerceIn(1, bitmap.height - y)
            val cropped = Bitmap.createBitmap(bitmap, x, y, w, h)
            val dir = File(context.cacheDir, "image_editor")
            dir.mkdirs()
            val file = File(dir, "crop_${System.currentTimeMillis()}.jpg")
            FileOutputStream(file).use { cropped.compress(Bitmap.CompressFormat.JPEG, 82, it) }
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        } else null
    } catch (e: Exception) { null }
    // The state writes happen on the main thread after the file work. Strokes and overlays are
    // cleared because their positions refer to the uncropped image.
    withContext(Dispatchers.Main) {
        newUri?.let {
            currentImageUri.value = it
            strokes.clear()
            textOverlays.clear()
            cropInitialized.value = false
        }
        isApplyingCrop.value = false
        activeTool.value = EditorTool.DRAW
    }
}
