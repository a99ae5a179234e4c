package com.pellavio.app.ui.screens

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.text.StaticLayout
import android.text.TextPaint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import java.util.UUID
import kotlin.math.abs
import kotlin.math.max

// Text-, Emoji- und Sticker-Overlays der Editoren (Status, Sparks, Sticker) und ihre Darstellung
// als Bitmap. Positionen sind Pixel in der Vorschau (Mitte des Overlays), Größen in sp.

/** Ein Text über dem Bild; [fontIndex] zeigt in [FONT_NAMES]. */
data class StickerTextOverlay(
    val id: String = UUID.randomUUID().toString(),
    val text: String,
    val offset: Offset,
    val color: Color = Color.White,
    val fontSize: Float = 28f,
    val fontIndex: Int = 0,
    val rotation: Float = 0f,
    val scale: Float = 1f,
)

/** Ein Sticker-Bild über dem Bild. */
data class StickerImageOverlay(
    val id: String = UUID.randomUUID().toString(),
    val stickerId: String = "",
    val imageUrl: String,
    val offset: Offset,
    val rotation: Float = 0f,
    val scale: Float = 1f,
)

/** Schriften der Text-Overlays; die vier Listen gehören über den Index zusammen. */
val FONT_NAMES: List<String> = listOf("Klassisch", "Fett", "Kursiv", "Serif", "Mono", "Schreibschrift")
val FONT_STYLES: List<FontStyle> = listOf(FontStyle.Normal, FontStyle.Normal, FontStyle.Italic, FontStyle.Normal, FontStyle.Normal, FontStyle.Italic)
val FONT_WEIGHTS: List<FontWeight> = listOf(FontWeight.Normal, FontWeight.Black, FontWeight.Normal, FontWeight.SemiBold, FontWeight.Medium, FontWeight.Normal)
val FONT_FAMILIES: List<FontFamily> = listOf(FontFamily.SansSerif, FontFamily.SansSerif, FontFamily.SansSerif, FontFamily.Serif, FontFamily.Monospace, FontFamily.Cursive)

/** Kurze Schriftprobe je Schrift (Auswahl-Kacheln). */
val FONT_SAMPLES: List<String> = listOf("Aa", "Aa", "Aa", "Aa", "Aa", "Aa")

fun fontFamilyForIndex(index: Int): FontFamily = FONT_FAMILIES.getOrElse(index) { FontFamily.Default }

/** Die Emojis der Overlay-Auswahl. */
val OVERLAY_EMOJIS: List<String> = listOf(
    "😀", "😂", "😍", "🥰", "😎", "🤩", "😜", "🤔", "😴", "😭", "😡", "🤯",
    "👍", "👏", "🙏", "💪", "✌️", "🤝", "👋", "🙌", "❤️", "🧡", "💛", "💚",
    "💙", "💜", "🖤", "💔", "🔥", "✨", "⭐", "🌟", "💯", "🎉", "🎈", "🎁",
    "🌈", "☀️", "🌙", "⚡", "❄️", "🌸", "🌹", "🍀", "🍕", "🍔", "🍦", "☕",
    "🍾", "🎵", "🎶", "📸", "🎬", "⚽", "🏆", "🚀", "✈️", "🏖️", "🐶", "🐱",
)

/** Android-Schrift zum Index, passend zu FONT_FAMILIES/STYLES/WEIGHTS. */
internal fun overlayTypeface(index: Int): Typeface {
    val family = when (FONT_FAMILIES.getOrElse(index) { FontFamily.SansSerif }) {
        FontFamily.Serif -> Typeface.SERIF
        FontFamily.Monospace -> Typeface.MONOSPACE
        FontFamily.Cursive -> Typeface.create("cursive", Typeface.NORMAL)
        else -> Typeface.SANS_SERIF
    }
    val bold = (FONT_WEIGHTS.getOrElse(index) { FontWeight.Normal }.weight) >= 600
    val italic = FONT_STYLES.getOrElse(index) { FontStyle.Normal } == FontStyle.Italic
    val style = when {
        bold && italic -> Typeface.BOLD_ITALIC
        bold -> Typeface.BOLD
        italic -> Typeface.ITALIC
        else -> Typeface.NORMAL
    }
    return Typeface.create(family, style)
}

/**
 * Zeichnet Striche, Texte und Emojis in eine transparente Bitmap von [outputWidth]×[outputHeight].
 * Die Overlays liegen in Vorschau-Pixeln ([previewBoxSize]) und werden auf die Ausgabe skaliert;
 * Schriftgrößen in sp werden mit [density] in Pixel der Vorschau umgerechnet, Texte wie dort an
 * der Breite der Vorschau umbrochen.
 */
internal fun buildOverlayBitmap(
    outputWidth: Int,
    outputHeight: Int,
    drawingLayers: List<DrawingPathData>,
    textOverlays: List<StickerTextOverlay>,
    emojiOverlays: List<StickerEmojiOverlay>,
    previewBoxSize: IntSize,
    density: Float,
): Bitmap {
    val bitmap = Bitmap.createBitmap(outputWidth.coerceAtLeast(1), outputHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    if (previewBoxSize.width <= 0 || previewBoxSize.height <= 0) return bitmap
    val canvas = Canvas(bitmap)
    val sx = outputWidth.toFloat() / previewBoxSize.width
    val sy = outputHeight.toFloat() / previewBoxSize.height
    val s = (sx + sy) / 2f

    for (layer in drawingLayers) {
        if (layer.points.size < 2) continue
        val paint = Paint().apply {
            color = layer.color.toArgb()
            strokeWidth = layer.strokeWidthPx * s
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            isAntiAlias = true
        }
        val path = Path()
        path.moveTo(layer.points[0].x * sx, layer.points[0].y * sy)
        for (i in 1 until layer.points.size) path.lineTo(layer.points[i].x * sx, layer.points[i].y * sy)
        canvas.drawPath(path, paint)
    }

    for (t in textOverlays) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = t.color.toArgb()
            textSize = t.fontSize * density * t.scale * s
            typeface = overlayTypeface(t.fontIndex)
            textAlign = Paint.Align.CENTER
            setShadowLayer(4f * s, 0f, 1f * s, android.graphics.Color.argb(120, 0, 0, 0))
        }
        // As in the preview, the text wraps at the box's width (less its 4 dp padding) before it is scaled.
        val wrap = ((previewBoxSize.width - 8f * density) * s * t.scale).toInt().coerceAtLeast(1)
        val layout = StaticLayout.Builder.obtain(t.text, 0, t.text.length, TextPaint(paint), wrap).build()
        val lines = (0 until layout.lineCount).joinToString("\n") { t.text.substring(layout.getLineStart(it), layout.getLineEnd(it)).trimEnd() }
        drawCentered(canvas, lines, t.offset.x * sx, t.offset.y * sy, t.rotation, paint)
    }

    for (e in emojiOverlays) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = e.size * density * e.scale * s
            textAlign = Paint.Align.CENTER
        }
        drawCentered(canvas, e.emoji, e.offset.x * sx, e.offset.y * sy, e.rotation, paint)
    }
    return bitmap
}

/** Mehrzeiliger Text, mittig um (cx, cy), um [rotation] Grad gedreht. */
private fun drawCentered(canvas: Canvas, text: String, cx: Float, cy: Float, rotation: Float, paint: Paint) {
    val lines = text.split('\n')
    val lineHeight = paint.fontSpacing
    val top = cy - lineHeight * lines.size / 2f
    canvas.save()
    canvas.rotate(rotation, cx, cy)
    lines.forEachIndexed { i, line ->
        // Baseline of line i: its top plus the ascent.
        canvas.drawText(line, cx, top + i * lineHeight - paint.ascent(), paint)
    }
    canvas.restore()
}

/** Ungefähre halbe Breite und Höhe eines Overlays in Vorschau-Pixeln. */
internal fun textHalfSize(t: StickerTextOverlay, density: Float): Pair<Float, Float> {
    val px = t.fontSize * density * t.scale
    val lines = t.text.split('\n')
    val longest = lines.maxOf { it.length }.coerceAtLeast(1)
    return (longest * px * 0.3f + 8f) to (lines.size * px * 0.65f + 8f)
}

/**
 * Das oberste Overlay unter [pos] (Emojis liegen über Texten, spätere über früheren); null,
 * wenn keins getroffen ist. Gedrehte Overlays werden über ihren ungedrehten Rahmen geprüft.
 */
fun findOverlayAtPos(
    pos: Offset,
    textOverlays: List<StickerTextOverlay>,
    emojiOverlays: List<StickerEmojiOverlay>,
    density: Float,
): String? {
    emojiOverlays.asReversed().firstOrNull { e ->
        val half = e.size * density * e.scale * 0.6f + 8f
        abs(pos.x - e.offset.x) <= half && abs(pos.y - e.offset.y) <= half
    }?.let { return it.id }
    return textOverlays.asReversed().firstOrNull { t ->
        val (hw, hh) = textHalfSize(t, density)
        abs(pos.x - t.offset.x) <= hw && abs(pos.y - t.offset.y) <= hh
    }?.id
}

/**
 * Der Index des Griffs in [handles], der [offset] am nächsten liegt, wenn er nicht weiter als
 * [snapRadius] (mindestens [edgeThreshold]) entfernt ist; sonst -1.
 */
fun snapHandleOnEdge(offset: Offset, handles: List<Offset>, edgeThreshold: Float, snapRadius: Float): Int {
    val reach = max(edgeThreshold, snapRadius)
    var best = -1
    var bestDist = Float.MAX_VALUE
    handles.forEachIndexed { i, h ->
        val d = (offset - h).getDistance()
        if (d <= reach && d < bestDist) {
            best = i
            bestDist = d
        }
    }
    return best
}
