/*
 * Crops the image behind snapUri to a rectangle given in the on-screen box's coordinates, saves it
 * as a JPEG in the cache directory and passes its content URI to applyCroppedImage on the main
 * thread. Scaling is done per axis, from box size to bitmap size. An exception, a missing stream
 * or a box width of 1 or less yields null, which is passed on all the same.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun cropStatusImage(
    context: Context,
    snapUri: Uri,
    snapBoxSize: Long,
    snapLeft: Float,
    snapTop: Float,
    snapRight: Float,
    snapBottom: Float,
    selectedImages: SnapshotStateList<Uri>,
    currentImageIndex: MutableIntState,
    cropInitialized: MutableState<Boolean>,
    imageAspectRatio: MutableState<Float?>,
    cropModeEnabled: MutableState<Boolean>,
    isApplyingCrop: MutableState<Boolean>
) {
    val cropped = try {
        val stream = context.contentResolver.openInputStream(snapUri)
        val bitmap = stream?.let {
            // Upright (EXIF rotation applied), as the box shows it.
            val decoded = BitmapFactory.decodeStream(it)?.let { b -> uprightBitmap(context, snapUri, b) }
            it.close()
            decoded
        }
        // snapBoxSize packs the box width in the high 32 bits and the height in the low 32 bits
        val boxWidth = (snapBoxSize shr 32).toInt()
        val boxHeight = (snapBoxSize and 0xffffffffL).toInt()
        if (bitmap != null && boxWidth > 1) {
            // Example: a 1000×2000 bitmap shown in a 500×1000 box gives a scale of 2 on both axes,
            // so a box left edge of 50 maps to pixel x 100.
            val scaleX = bitmap.width.toFloat() / boxWidth
            val scaleY = bitmap.height.toFloat() / boxHeight
            val x = (snapLeft * scaleX).toInt().coerceIn(0, bitmap.width - 1)
            val y = (snapTop * scaleY).toInt().coerceIn(0, bitmap.height - 1)
            // The clamps keep the crop inside the bitmap and at least one pixel in each direction,
            // so createBitmap's bounds check holds.
            val w = ((snapRight - snapLeft) * scaleX).toInt().coerceIn(1, bitmap.width - x)
            val h = ((snapBottom - snapTop) * scaleY).toInt().coerceIn(1, bitmap.height - y)
            val result = Bitmap.createBitmap(bitmap, x, y, w, h)
            val dir = File(context.cacheDir, "status_crop").also { it.mkdirs() }
            val out = File(dir, "crop_${System.currentTimeMillis()}.jpg")
            FileOutputStream(out).use { result.compress(Bitmap.CompressFormat.JPEG, 98, it) }
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", out)
        } else {
            null
        }
    } catch (e: Exception) {
        null
    }
    // The hand-over happens on the main thread, including when cropped is null.
    withContext(Dispatchers.Main) {
        applyCroppedImage(cropped, selectedImages, currentImageIndex, cropInitialized, imageAspectRatio, cropModeEnabled, isApplyingCrop)
    }
}
