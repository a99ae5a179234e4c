package com.pellavio.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.net.Uri
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.IntSize
import java.io.File
import java.io.FileOutputStream

/**
 * Renders a status image (background, photo, overlays and drawings) to a JPEG file in the cache directory.
 */
internal class StatusImageRenderer(
    private val imageUri: Uri?,
    private val context: Context,
    private val backgroundColor: Color?,
    private val textOverlays: List<StickerTextOverlay>,
    private val emojiOverlays: List<StickerEmojiOverlay>,
    private val boxSize: IntSize,
    private val density: Float,
    private val drawingPaths: List<DrawingPathData>,
) {
    /**
     * The output width is always 1080. The height follows the photo's aspect ratio, or stays 1920
     * when there is no image or its bounds can't be read.
     */
    fun render(): File {
        val targetW = 1080

        // Read natural image aspect ratio
        var targetH = 1920
        try {
            // Reads the photo upright (EXIF rotation applied) at a reduced size. For example, a
            // 3000x4000 photo gives 1080x1440, and so does a 4000x3000 one stored turned a quarter.
            val upright = imageUri?.let { uri -> decodeStickerSource(context, uri) }
            if (upright != null)
                targetH = (targetW.toFloat() * upright.height / upright.width).toInt()
        } catch (_: Exception) {}

        val bitmap = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // 1. Background
        canvas.drawColor(backgroundColor?.toArgb() ?: android.graphics.Color.BLACK)

        // 2. Photo — scale to fit (no crop)
        if (imageUri != null) {
            try {
                // A failed decode or any exception leaves only the background colour in this area.
                val bmp = context.contentResolver.openInputStream(imageUri)?.use { BitmapFactory.decodeStream(it) }?.let { uprightBitmap(context, imageUri, it) }
                if (bmp != null) {
                    // Taking the smaller scale fits the whole photo inside the target, with
                    // background bars on the other axis.
                    val scale = minOf(targetW.toFloat() / bmp.width, targetH.toFloat() / bmp.height)
                    val sw = bmp.width * scale; val sh = bmp.height * scale
                    canvas.drawBitmap(bmp, null,
                        RectF((targetW - sw) / 2f, (targetH - sh) / 2f,
                            (targetW - sw) / 2f + sw, (targetH - sh) / 2f + sh), null)
                    bmp.recycle()
                }
            } catch (_: Exception) {}
        }

        // 3. Text + emoji overlays
        if ((textOverlays.isNotEmpty() || emojiOverlays.isNotEmpty()) && boxSize.width > 1) {
            val overlay = buildOverlayBitmap(targetW, targetH, emptyList(),
                textOverlays, emojiOverlays, boxSize, density)
            canvas.drawBitmap(overlay, 0f, 0f, null); overlay.recycle()
        }

        // 4. Drawing paths — scale from canvas coordinates to image coordinates
        // Drawing paths are stored in canvas pixels (container size), but we render to a different-sized bitmap.
        // Scale factor: image width / canvas width, height / canvas height.
        // Scale strokes by average of x/y scale factors.
        if (drawingPaths.isNotEmpty() && boxSize.width > 1 && boxSize.height > 1) {
            val scaleX = targetW.toFloat() / boxSize.width
            val scaleY = targetH.toFloat() / boxSize.height
            for (data in drawingPaths) {
                // Paths with a single point are skipped, so taps draw nothing.
                if (data.points.size > 1) {
                    val paint = Paint().apply {
                        color = data.color.toArgb()
                        strokeWidth = data.strokeWidthPx * ((scaleX + scaleY) / 2f)
                        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
                        strokeJoin = Paint.Join.ROUND; isAntiAlias = true
                    }
                    val p = Path()
                    p.moveTo(data.points[0].x * scaleX, data.points[0].y * scaleY)
                    for (i in 1 until data.points.size) p.lineTo(data.points[i].x * scaleX, data.points[i].y * scaleY)
                    canvas.drawPath(p, paint)
                }
            }
        }

        // The timestamp gives each render its own cache file. Nothing here deletes older ones.
        val outFile = File(context.cacheDir, "status_img_${System.currentTimeMillis()}.jpg")
        // The bitmap is recycled only after compression has written the file.
        FileOutputStream(outFile).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        bitmap.recycle()
        return outFile
    }
}
