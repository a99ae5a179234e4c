/*
 * Stamps the word onto the sketch as white bold text on a dark, mostly opaque box in the top-left
 * corner, then saves it as a PNG in the cache directory and uploads it as the multipart "file"
 * part. The server's "url" field is turned into an absolute URL, and any exception makes the
 * result null.
 */
package com.pellavio.app.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import timber.log.Timber
import java.io.File
import java.io.FileOutputStream

/**
 * Speichert ein Skizzen-Bitmap als PNG im Cache und lädt es auf den Server hoch.
 * Gibt die Upload-URL zurück oder null bei Fehler.
 */
suspend fun MainViewModel.saveSketchAndGetUrl(bitmap: Bitmap, word: String): String? {
    return try {
        // Fügt das Rätsel-Wort als Wasserzeichen in die Zeichnung ein
        val mutable = if (bitmap.isMutable) bitmap else bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(mutable)
        // Everything scales with the image: a 1000×800 bitmap gives 20 px padding and 48 px text.
        val padding = mutable.width * 0.02f
        val paint = Paint().apply {
            color = Color.WHITE
            textSize = mutable.height * 0.06f
            isAntiAlias = true
            typeface = Typeface.DEFAULT_BOLD
        }
        // Halbtransparenter Hintergrund für bessere Lesbarkeit
        val textBounds = Rect()
        paint.getTextBounds(word, 0, word.length, textBounds)
        val bgPaint = Paint().apply {
            color = 0xCC000000.toInt()
        }
        canvas.drawRect(
            padding, padding,
            padding * 3 + textBounds.width(), padding * 3 + textBounds.height(),
            bgPaint
        )
        // The y value is the text baseline, so it sits one text height below the box's inner
        // padding.
        canvas.drawText(word, padding * 2, padding * 2 + textBounds.height(), paint)
        val tmp = File(context.cacheDir, "sketch_${System.currentTimeMillis()}.png")
        FileOutputStream(tmp).use { out -> mutable.compress(Bitmap.CompressFormat.PNG, 100, out) }
        val part = MultipartBody.Part.createFormData(
            "file", tmp.name,
            tmp.asRequestBody("image/png".toMediaTypeOrNull())
        )
        // The finally block deletes the temporary file even if the upload throws.
        val resp = try { apiService.uploadSketchImage(part) } finally { tmp.delete() }
        if (resp.isSuccessful) resp.body()?.get("url")?.let { toAbsoluteUrl(it) } else null
    } catch (e: Exception) {
        Timber.tag("LETHE_GAME").e("saveSketchAndGetUrl fehlgeschlagen: ${e.message}")
        null
    }
}
