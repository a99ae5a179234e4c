package com.pellavio.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.pellavio.app.ui.MainViewModel
import java.io.File
import java.io.FileOutputStream
import kotlin.math.min

/** Strichstärken (Pixel) und Farben der Skizze. */
private val SKETCH_STROKES = listOf(6f, 12f, 24f, 40f)
private val SKETCH_PALETTE = listOf(Color.Black, Color.White, Color.Red, Color(0xFFFF9800), Color.Yellow, Color(0xFF4CAF50), Color(0xFF2196F3), Color(0xFF9C27B0))

/**
 * Skizze für den Chat: eine weiße Fläche, auf der gezeichnet wird; Senden schickt sie als Bild in
 * den Chat [chatId] und schließt den Dialog.
 */
@Composable
internal fun ChatSketchDialog(viewModel: MainViewModel, chatId: String, isGroup: Boolean, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val sourceBitmap = remember {
        mutableStateOf<Bitmap?>(Bitmap.createBitmap(1080, 1440, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.WHITE) })
    }
    val canvasWidthPx = remember { mutableIntStateOf(0) }
    val canvasHeightPx = remember { mutableIntStateOf(0) }
    val currentAndroidPath = remember { mutableStateOf<Path?>(null) }
    val drawnPaths = remember { mutableStateListOf<DrawnPath>() }
    val currentColor = remember { mutableStateOf(Color.Black) }
    val currentStrokeWidth = remember { mutableFloatStateOf(12f) }
    val isSending = remember { mutableStateOf(false) }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        ImageEditorDialogContent(
            sourceBitmap, canvasWidthPx, canvasHeightPx, currentAndroidPath, drawnPaths, currentColor,
            currentStrokeWidth, scope, context, isGroup, viewModel, chatId, onDismiss, isSending,
            SKETCH_STROKES, SKETCH_PALETTE
        )()
    }
}

/** Speichert die bearbeitete Zeichnung und sendet sie (siehe [ImageEditorSaver]). */
internal suspend fun sendEditedImage(
    cw: Int,
    ch: Int,
    isGroup: Boolean,
    viewModel: MainViewModel?,
    chatId: String,
    onDismiss: () -> Unit,
    sourceBitmap: androidx.compose.runtime.MutableState<Bitmap?>,
    context: Context,
    pathsSnapshot: List<DrawnPath>,
) = ImageEditorSaver(cw, ch, isGroup, viewModel, chatId, onDismiss, sourceBitmap, context, pathsSnapshot).save()

/**
 * Zeichnet [paths] (Pixel einer Fläche von [cw]×[ch], auf der [bitmap] eingepasst und mittig lag)
 * in eine Kopie von [bitmap] und schreibt sie als JPEG in den Cache; null bei einem Fehler.
 */
internal fun exportEditedImageToFile(context: Context, bitmap: Bitmap, paths: List<DrawnPath>, cw: Int, ch: Int): File? = try {
    val out = bitmap.copy(Bitmap.Config.ARGB_8888, true)
    val scale = min(cw.toFloat() / bitmap.width, ch.toFloat() / bitmap.height)
    // The same fit-centre placement as the editor's canvas, undone for each stroke.
    val offsetX = ((cw - (bitmap.width * scale).toInt()) / 2f).toInt()
    val offsetY = ((ch - (bitmap.height * scale).toInt()) / 2f).toInt()
    val toBitmap = Matrix().apply {
        postTranslate(-offsetX.toFloat(), -offsetY.toFloat())
        postScale(1f / scale, 1f / scale)
    }
    val canvas = Canvas(out)
    paths.forEach { drawn ->
        val p = Path(drawn.path).apply { transform(toBitmap) }
        canvas.drawPath(p, Paint().apply {
            color = drawn.color.toArgb()
            strokeWidth = drawn.strokeWidthPx / scale
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            isAntiAlias = true
        })
    }
    val dir = File(context.cacheDir, "image_editor").apply { mkdirs() }
    File(dir, "sketch_${System.currentTimeMillis()}.jpg").also { f ->
        FileOutputStream(f).use { out.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }
} catch (_: Exception) { null }
