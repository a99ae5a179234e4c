/*
 * Gets the image's pixel size from a bounds-only decode, then fully decodes it into a mutable
 * ARGB_8888 copy. Builds one overlay bitmap at that same size and draws it at the origin, so it
 * covers the whole image. Writes the result at JPEG quality 95 to a new file named with a
 * timestamp and returns that file's Uri.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.unit.IntSize
import java.io.File
import java.io.FileOutputStream

/** Draws the text and emoji overlays onto the image and saves it as a JPEG in the cache dir; null on failure. */
internal suspend fun burnOverlaysIntoImage(
    context: Context,
    imageUri: Uri,
    textOverlays: List<StickerTextOverlay>,
    emojiOverlays: List<StickerEmojiOverlay>,
    previewBoxSize: IntSize,
    density: Float,
): Uri? {
    return try {
        // With inJustDecodeBounds set, decodeStream only fills outWidth and outHeight and
        // allocates no pixels, so the stream is opened a second time below for the real decode.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(imageUri)?.use { input ->
            BitmapFactory.decodeStream(input, null, bounds)
        }
        // Non-positive dimensions mean the header could not be read; this returns null from the
        // whole function before any pixels are decoded.
        val origW = bounds.outWidth.takeIf { it > 0 } ?: return null
        val origH = bounds.outHeight.takeIf { it > 0 } ?: return null

        val original = context.contentResolver.openInputStream(imageUri)?.use { input ->
            BitmapFactory.decodeStream(input)
        } ?: return null

        // Canvas needs a mutable bitmap, so the decoded image is copied with mutable set to true
        // and the original is recycled straight away.
        val result = original.copy(Bitmap.Config.ARGB_8888, true)
        original.recycle()

        val canvas = Canvas(result)
        // Built at the original's pixel size so that drawing it at (0, 0) lines up with the image;
        // no drawing layers are passed.
        val overlayBitmap = buildOverlayBitmap(
            outputWidth = origW,
            outputHeight = origH,
            drawingLayers = emptyList(),
            textOverlays = textOverlays,
            emojiOverlays = emojiOverlays,
            previewBoxSize = previewBoxSize,
            density = density,
        )
        canvas.drawBitmap(overlayBitmap, 0f, 0f, null)
        overlayBitmap.recycle()

        // The millisecond timestamp gives each call its own file name in the cache dir.
        val outFile = File(context.cacheDir, "spark_ov_${System.currentTimeMillis()}.jpg")
        FileOutputStream(outFile).use { stream ->
            result.compress(Bitmap.CompressFormat.JPEG, 95, stream)
        }
        result.recycle()
        Uri.fromFile(outFile)
    } catch (e: Exception) {
        // Any exception from decoding, drawing or writing turns into a null result.
        null
    }
}
