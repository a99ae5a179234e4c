package com.pellavio.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.pellavio.app.ui.MainViewModel
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

// Animierte Sticker: Einzelbilder werden zu einem endlos laufenden GIF (feste 6×6×6-Farbtafel,
// ein Index für Transparenz) und als Sticker hochgeladen.

/** Längste Seite eines animierten Stickers in Pixeln. */
internal const val GIF_STICKER_MAX_SIDE = 320

/** Index der Transparenz in der Farbtafel (nach den 216 Farben). */
private const val TRANSPARENT_INDEX = 216

/**
 * Schreibt [frames] als GIF89a, jedes Bild [frameDelayMs] lang, in Endlosschleife. Alle Bilder
 * werden mittig in die Größe des ersten eingepasst; Pixel mit Alpha unter 128 werden transparent.
 */
internal fun encodeStickerGif(frames: List<Bitmap>, frameDelayMs: Int): ByteArray {
    require(frames.isNotEmpty()) { "no frames" }
    val first = frames.first()
    val scale = minOf(1f, GIF_STICKER_MAX_SIDE.toFloat() / max(first.width, first.height))
    val w = (first.width * scale).roundToInt().coerceAtLeast(1)
    val h = (first.height * scale).roundToInt().coerceAtLeast(1)
    val out = ByteArrayOutputStream()
    fun u16(v: Int) { out.write(v and 0xFF); out.write((v shr 8) and 0xFF) }
    out.write("GIF89a".toByteArray(Charsets.US_ASCII))
    u16(w); u16(h)
    // Global colour table of 256 entries, 8 bits of colour resolution.
    out.write(0xF7); out.write(0); out.write(0)
    for (i in 0 until 256) {
        if (i < TRANSPARENT_INDEX) {
            out.write(i / 36 * 51); out.write(i / 6 % 6 * 51); out.write(i % 6 * 51)
        } else {
            out.write(0); out.write(0); out.write(0)
        }
    }
    // Loop for ever.
    out.write(byteArrayOf(0x21, 0xFF.toByte(), 0x0B)); out.write("NETSCAPE2.0".toByteArray(Charsets.US_ASCII))
    out.write(byteArrayOf(0x03, 0x01, 0x00, 0x00, 0x00))
    val delayCs = (frameDelayMs / 10).coerceIn(2, 65535)
    for (frame in frames) {
        val indices = frameIndices(frame, w, h)
        // Graphic control: restore to background after each frame, transparent index set.
        out.write(byteArrayOf(0x21, 0xF9.toByte(), 0x04, 0x09)); u16(delayCs); out.write(TRANSPARENT_INDEX); out.write(0)
        out.write(0x2C); u16(0); u16(0); u16(w); u16(h); out.write(0)
        out.write(8)
        val data = lzwEncode(indices, 8)
        var pos = 0
        while (pos < data.size) {
            val n = minOf(255, data.size - pos)
            out.write(n); out.write(data, pos, n)
            pos += n
        }
        out.write(0)
    }
    out.write(0x3B)
    return out.toByteArray()
}

/** Das Bild mittig in w×h eingepasst, als Indizes der Farbtafel. */
private fun frameIndices(frame: Bitmap, w: Int, h: Int): ByteArray {
    val canvasBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val s = minOf(w.toFloat() / frame.width, h.toFloat() / frame.height)
    val fw = (frame.width * s).roundToInt().coerceAtLeast(1)
    val fh = (frame.height * s).roundToInt().coerceAtLeast(1)
    val scaled = Bitmap.createScaledBitmap(frame, fw, fh, true)
    Canvas(canvasBmp).drawBitmap(scaled, ((w - fw) / 2).toFloat(), ((h - fh) / 2).toFloat(), null)
    val pixels = IntArray(w * h)
    canvasBmp.getPixels(pixels, 0, w, 0, 0, w, h)
    return ByteArray(pixels.size) { i ->
        val p = pixels[i]
        if (Color.alpha(p) < 128) TRANSPARENT_INDEX.toByte()
        else {
            val r = (Color.red(p) + 25) / 51
            val g = (Color.green(p) + 25) / 51
            val b = (Color.blue(p) + 25) / 51
            (r * 36 + g * 6 + b).toByte()
        }
    }
}

/** GIF-LZW über [indices] mit [minCodeSize] Bit je Index. */
private fun lzwEncode(indices: ByteArray, minCodeSize: Int): ByteArray {
    val out = ByteArrayOutputStream()
    val clearCode = 1 shl minCodeSize
    val eoiCode = clearCode + 1
    var codeSize = minCodeSize + 1
    var nextCode = eoiCode + 1
    val table = HashMap<Int, Int>()
    var acc = 0
    var bits = 0
    fun emit(code: Int) {
        acc = acc or (code shl bits)
        bits += codeSize
        while (bits >= 8) { out.write(acc and 0xFF); acc = acc ushr 8; bits -= 8 }
    }
    emit(clearCode)
    var prefix = indices[0].toInt() and 0xFF
    for (i in 1 until indices.size) {
        val k = indices[i].toInt() and 0xFF
        val key = (prefix shl 8) or k
        val known = table[key]
        if (known != null) { prefix = known; continue }
        emit(prefix)
        if (nextCode == 4096) {
            emit(clearCode)
            table.clear()
            nextCode = eoiCode + 1
            codeSize = minCodeSize + 1
        } else {
            if (nextCode >= (1 shl codeSize)) codeSize++
            table[key] = nextCode++
        }
        prefix = k
    }
    emit(prefix)
    emit(eoiCode)
    if (bits > 0) out.write(acc and 0xFF)
    return out.toByteArray()
}

/** Lädt das GIF [bytes] als Sticker hoch und meldet, ob der Server es angenommen hat. */
internal suspend fun uploadGifSticker(context: Context, viewModel: MainViewModel, bytes: ByteArray): Boolean {
    val file = File(context.cacheDir, "sticker_gif_${UUID.randomUUID().toString().take(8)}.gif")
    val written = withContext(Dispatchers.IO) { runCatching { file.writeBytes(bytes); true }.getOrDefault(false) }
    if (!written) { cleanup(file); return false }
    // The file goes when the upload ends, also when this coroutine was cancelled before that.
    val success = suspendCancellableCoroutine<Boolean> { cont -> viewModel.uploadSticker(file, { cleanup(file); cont.resume(it) }, "image/gif") }
    return success
}

/**
 * Macht aus den Bildern [uris] (in dieser Reihenfolge) einen animierten Sticker und lädt ihn hoch.
 * [onResult] läuft auf Main, mit der Fehlermeldung, wenn es nicht gelang.
 */
internal suspend fun createGifFromImages(
    context: Context,
    viewModel: MainViewModel,
    uris: List<Uri>,
    frameDelayMs: Int,
    onResult: (Boolean, String?) -> Unit,
) {
    if (uris.size < 2) {
        withContext(Dispatchers.Main) { onResult(false, "Wähle mindestens zwei Bilder.") }
        return
    }
    val gif = withContext(Dispatchers.Default) {
        val frames = uris.map { decodeStickerSource(context, it, GIF_STICKER_MAX_SIDE * 2) ?: return@withContext null }
        encodeStickerGif(frames, frameDelayMs)
    }
    if (gif == null) {
        withContext(Dispatchers.Main) { onResult(false, "Ein Bild konnte nicht gelesen werden.") }
        return
    }
    val ok = uploadGifSticker(context, viewModel, gif)
    withContext(Dispatchers.Main) { onResult(ok, if (ok) null else "Der Sticker konnte nicht hochgeladen werden.") }
}

/** Länge des Videos unter [uri] in Millisekunden; 0, wenn sie nicht lesbar ist. */
internal fun getVideoDurationMs(context: Context, uri: Uri): Long {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(context, uri)
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
    } catch (_: Exception) { 0L } finally { runCatching { retriever.release() } }
}

/** Das Bild des Videos bei [timeMs], höchstens [maxSide] Pixel groß; null, wenn keins lesbar ist. */
internal fun getVideoFrameBitmap(context: Context, uri: Uri, timeMs: Long, maxSide: Int): Bitmap? {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(context, uri)
        videoFrame(retriever, timeMs, maxSide)
    } catch (_: Exception) { null } finally { runCatching { retriever.release() } }
}

private fun videoFrame(retriever: MediaMetadataRetriever, timeMs: Long, maxSide: Int): Bitmap? {
    val frame = retriever.getFrameAtTime(timeMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST) ?: return null
    val s = minOf(1f, maxSide.toFloat() / max(frame.width, frame.height))
    return if (s < 1f) Bitmap.createScaledBitmap(frame, (frame.width * s).roundToInt().coerceAtLeast(1), (frame.height * s).roundToInt().coerceAtLeast(1), true) else frame
}

/** Abstand der Bilder eines Video-Stickers in Millisekunden (10 Bilder je Sekunde). */
internal const val VIDEO_STICKER_FRAME_MS = 100

/**
 * Macht aus dem Ausschnitt [startMs] bis [startMs] + [durationMs] des Videos [uri] einen
 * animierten Sticker (10 Bilder je Sekunde) und lädt ihn hoch; [onResult] läuft auf Main.
 */
internal suspend fun createGifFromVideo(
    context: Context,
    viewModel: MainViewModel,
    uri: Uri,
    startMs: Long,
    durationMs: Long,
    onResult: (Boolean, String?) -> Unit,
) {
    val gif = withContext(Dispatchers.Default) {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            val count = (durationMs / VIDEO_STICKER_FRAME_MS).toInt().coerceAtLeast(1)
            val frames = (0 until count).mapNotNull { videoFrame(retriever, startMs + it * VIDEO_STICKER_FRAME_MS.toLong(), GIF_STICKER_MAX_SIDE) }
            if (frames.isEmpty()) null else encodeStickerGif(frames, VIDEO_STICKER_FRAME_MS)
        } catch (_: Exception) { null } finally { runCatching { retriever.release() } }
    }
    if (gif == null) {
        withContext(Dispatchers.Main) { onResult(false, "Das Video konnte nicht gelesen werden.") }
        return
    }
    val ok = uploadGifSticker(context, viewModel, gif)
    withContext(Dispatchers.Main) { onResult(ok, if (ok) null else "Der Sticker konnte nicht hochgeladen werden.") }
}
