/*
 * Cuts a picture to a centred 9:16 crop saved as a JPEG. cropTo9x16 decodes the stream and hands
 * the bitmap to uprightBitmap, so EXIF rotation and mirroring are applied before any cutting. It
 * then trims the side that is too long and shares the result through FileProvider. Any exception
 * falls back to the input uri.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import kotlin.math.roundToInt

/**
 * The picture at [uri] cut to 9:16 around its centre, as a JPEG in the editor's cache folder. A
 * picture that already has that shape, or cannot be read, comes back as it is.
 */
internal fun cropTo9x16(context: Context, uri: Uri): Uri = try {
    // Decoding consumes this stream, so uprightBitmap opens the uri a second time to read its EXIF
    // data.
    val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        ?.let { uprightBitmap(context, uri, it) }
    if (bitmap == null) uri else {
        // Whichever side is too long for 9:16 is cut.
        val w = minOf(bitmap.width, (bitmap.height * 9f / 16f).roundToInt()).coerceAtLeast(1)
        val h = minOf(bitmap.height, (w * 16f / 9f).roundToInt())
        if (w == bitmap.width && h == bitmap.height) uri else {
            val cropped = Bitmap.createBitmap(bitmap, (bitmap.width - w) / 2, (bitmap.height - h) / 2, w, h)
            val dir = File(context.cacheDir, "image_editor").apply { mkdirs() }
            val file = File(dir, "reply_${System.currentTimeMillis()}.jpg")
            FileOutputStream(file).use { cropped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            // If the cache folder is not covered by the provider's configured paths, getUriForFile
            // throws and the catch returns the original uri.
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        }
    }
} catch (e: Exception) { uri }

internal fun uprightBitmap(context: Context, uri: Uri, bitmap: Bitmap): Bitmap {
    val orientation = runCatching {
        context.contentResolver.openInputStream(uri)?.use {
            ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }
    }.getOrNull() ?: ExifInterface.ORIENTATION_NORMAL
    val matrix = Matrix()
    when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
        ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
        ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270f)
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
        ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90f); matrix.postScale(-1f, 1f) }
        ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(-90f); matrix.postScale(-1f, 1f) }
        else -> return bitmap
    }
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
}

