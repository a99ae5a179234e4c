package com.pellavio.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.pellavio.app.segmentation.SegmentationProvider
import com.pellavio.app.ui.MainViewModel
import java.io.File
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

// Eigene Sticker aus einem Bild oder einer GIF-Datei: Hintergrund entfernen, als PNG/GIF hochladen.

/** Längste Seite eines Bild-Stickers in Pixeln. */
internal const val STICKER_MAX_SIDE = 512

/** Löscht die Cache-Datei eines Imports; ein Fehler dabei bleibt folgenlos. */
internal fun cleanup(file: File) {
    runCatching { file.delete() }
}

/** Die GIF-Datei war nicht lesbar: der Import endet mit einer Meldung, zurück zur Quellwahl. */
internal fun clearProcessingState(
    isProcessing: MutableState<Boolean>,
    errorMsg: MutableState<String>,
    phase: MutableState<CreatorPhase>,
) {
    isProcessing.value = false
    errorMsg.value = "Die GIF-Datei konnte nicht gelesen werden."
    phase.value = CreatorPhase.SOURCE_PICK
}

/** Ergebnis des GIF-Uploads: bei Erfolg schließt der Dialog, sonst bleibt die Meldung stehen. */
internal fun reportGifResult(
    success: Boolean,
    onDismiss: () -> Unit,
    isProcessing: MutableState<Boolean>,
    errorMsg: MutableState<String>,
    phase: MutableState<CreatorPhase>,
) {
    isProcessing.value = false
    if (success) {
        onDismiss()
    } else {
        errorMsg.value = "Der Sticker konnte nicht hochgeladen werden."
        phase.value = CreatorPhase.SOURCE_PICK
    }
}

/**
 * Stellt den Vordergrund von [bmp] frei: die Maske der Segmentierung wird zum Alphakanal. Die
 * Maske darf eine andere Größe als das Bild haben; sie wird dann auf das Bild abgebildet.
 */
internal fun removeStickerBackground(bmp: Bitmap, provider: SegmentationProvider): Bitmap {
    val src = if (bmp.config == Bitmap.Config.ARGB_8888) bmp else bmp.copy(Bitmap.Config.ARGB_8888, false)
    val mask = provider.segment(src, 0)
    val w = src.width
    val h = src.height
    val pixels = IntArray(w * h)
    src.getPixels(pixels, 0, w, 0, 0, w, h)
    for (y in 0 until h) {
        val my = (y.toLong() * mask.height / h).toInt().coerceIn(0, mask.height - 1)
        for (x in 0 until w) {
            val mx = (x.toLong() * mask.width / w).toInt().coerceIn(0, mask.width - 1)
            val confidence = mask.buffer[my * mask.width + mx].coerceIn(0f, 1f)
            val p = pixels[y * w + x]
            val alpha = (Color.alpha(p) * confidence).toInt()
            pixels[y * w + x] = Color.argb(alpha, Color.red(p), Color.green(p), Color.blue(p))
        }
    }
    return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
}

/** Liest das Bild unter [uri] höchstens [maxSide] Pixel groß; null, wenn es nicht lesbar ist. */
internal fun decodeStickerSource(context: Context, uri: Uri, maxSide: Int = STICKER_MAX_SIDE * 2): Bitmap? = try {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    var sample = 1
    while (max(bounds.outWidth, bounds.outHeight) / sample > maxSide) sample *= 2
    context.contentResolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    }?.let { uprightBitmap(context, uri, it) }
} catch (_: Exception) { null }

/**
 * Lädt [bitmap] als PNG-Sticker hoch (längste Seite höchstens [STICKER_MAX_SIDE], Transparenz
 * bleibt erhalten) und meldet, ob der Server ihn angenommen hat.
 */
internal suspend fun uploadStickerBitmap(context: Context, viewModel: MainViewModel, bitmap: Bitmap): Boolean {
    val file = File(context.cacheDir, "sticker_${UUID.randomUUID().toString().take(8)}.png")
    val written = withContext(Dispatchers.IO) {
        try {
            val scale = minOf(1f, STICKER_MAX_SIDE.toFloat() / max(bitmap.width, bitmap.height))
            val out = if (scale < 1f) Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true) else bitmap
            file.outputStream().use { out.compress(Bitmap.CompressFormat.PNG, 100, it) }
            file.length() > 0
        } catch (_: Exception) { false }
    }
    if (!written) { cleanup(file); return false }
    val success = suspendCancellableCoroutine<Boolean> { cont ->
        viewModel.uploadSticker(file, { cleanup(file); cont.resume(it) }, "image/png")
    }
    return success
}

/** Seitenverhältnis und Ausgabegröße eines Bild-Stickers. */
internal enum class StickerFormat(val label: String, val aspect: Float, val outW: Int, val outH: Int) {
    SQUARE("Quadrat", 1f, 512, 512),
    PORTRAIT("Hochformat", 3f / 4f, 384, 512),
    LANDSCAPE("Querformat", 4f / 3f, 512, 384),
}

/**
 * Schneidet [bmp] auf die Grenzen (0..1, wie StickerCropBoxContent sie ablegt) zu und bringt das
 * Ergebnis auf die Ausgabegröße [outW]×[outH].
 */
internal fun cropStickerBitmap(bmp: Bitmap, left: Float, top: Float, right: Float, bottom: Float, outW: Int, outH: Int): Bitmap {
    val x0 = (left * bmp.width).toInt().coerceIn(0, bmp.width - 1)
    val y0 = (top * bmp.height).toInt().coerceIn(0, bmp.height - 1)
    val x1 = (right * bmp.width).toInt().coerceIn(x0 + 1, bmp.width)
    val y1 = (bottom * bmp.height).toInt().coerceIn(y0 + 1, bmp.height)
    val cut = Bitmap.createBitmap(bmp, x0, y0, x1 - x0, y1 - y0)
    return Bitmap.createScaledBitmap(cut, outW, outH, true)
}
