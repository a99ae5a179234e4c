/*
 * Holds the editing state for texts and emojis layered over a spark preview, then draws them and
 * wires up input. SparkOverlayState is a bag of MutableState objects that the layer, the tool
 * strip and the dialogs all receive, so a change from any one of them recomposes the others. The
 * layer draws the texts and emojis and frames the selected one. While a tool is active or overlays
 * exist, it adds an input surface. That surface passes the tap handler the states for the new
 * overlay's position, the text dialog and the emoji picker. The dialogs then read the same
 * position, input and style states when they add an overlay.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.R

// Texte und Emojis im Spark-Editor: gesetzt per Tippen mit dem Text- oder Emoji-Werkzeug,
// gezogen, gedreht und skaliert über die Griffe, vor dem Erstellen in die Bilder gezeichnet.

/** Farben des Text-Werkzeugs. */
internal val SPARK_TEXT_COLORS: List<Color> = listOf(
    Color.White, Color.Black, Color(0xFFA8A800), Color.Red, Color(0xFFFF9800), Color.Yellow,
    Color(0xFF4CAF50), Color(0xFF2196F3), Color(0xFF9C27B0), Color(0xFFE91E63),
)

/** Der Zustand der Texte und Emojis eines Spark-Editors. */
internal class SparkOverlayState {
    // The tool in use. NONE together with no overlays removes the input surface entirely.
    val activeTool = mutableStateOf(StickerEditorTool.NONE)
    val textOverlays = mutableStateOf<List<StickerTextOverlay>>(emptyList())
    val emojiOverlays = mutableStateOf<List<StickerEmojiOverlay>>(emptyList())
    // Looked up in both the text and emoji lists to find the framed overlay. Null means no frame
    // is drawn.
    val selectedId = mutableStateOf<String?>(null)
    // Passed to both the tap handler and the dialogs, so it carries the tapped spot through to the
    // overlay the dialog creates.
    val pendingOffset = mutableStateOf(Offset.Zero)
    val showTextDialog = mutableStateOf(false)
    val showEmojiPicker = mutableStateOf(false)
    // A TextFieldValue rather than a String, so the cursor and selection survive recomposition.
    val textInput = mutableStateOf(TextFieldValue(""))
    // White is the default and also the first entry of SPARK_TEXT_COLORS.
    val textColor = mutableStateOf(Color.White)
    // Indexes FONT_FAMILIES, FONT_WEIGHTS and FONT_STYLES in parallel. Because the layer uses
    // getOrNull, an index out of range falls back to the default style.
    val textFontIndex = mutableIntStateOf(0)
    // This value and the drag values below are handed only to SparkDragGestureHandler. They keep
    // an in-progress gesture between pointer events.
    val dragMode = mutableStateOf(OverlayDragMode.NONE)
    val dragCX = mutableFloatStateOf(0f)
    val dragCY = mutableFloatStateOf(0f)
    val dragAngle = mutableFloatStateOf(0f)
    val dragRot = mutableFloatStateOf(0f)
    val dragDist = mutableFloatStateOf(0f)
    val dragScale = mutableFloatStateOf(0f)
    /** Größe der Vorschau, in der die Overlays liegen. */
    val containerWidth = mutableIntStateOf(0)
    val containerHeight = mutableIntStateOf(0)
    /** 0 solange Overlays bearbeitet werden, 1 nachdem sie in die Bilder gezeichnet sind. */
    val page = mutableIntStateOf(0)

    // Read during composition, so adding the first overlay or removing the last one switches the
    // input surface on or off.
    val hasOverlays: Boolean get() = textOverlays.value.isNotEmpty() || emojiOverlays.value.isNotEmpty()
}

/**
 * Die Overlays über der Vorschau, um ihre Mitte gesetzt; um das gewählte liegt ein Rahmen mit
 * den Griffen (drei zum Skalieren, oben rechts zum Drehen). Mit einem Werkzeug oder vorhandenen
 * Overlays nimmt die Fläche Tippen und Ziehen an.
 */
@Composable
internal fun SparkOverlayLayer(s: SparkOverlayState, density: Float) {
    // Children are stacked in order: texts, then emojis above them, then the frame, with the input
    // box last so it sits on top and receives pointer events.
    Box(Modifier.fillMaxSize()) {
        // graphicsLayer rotates and scales only the drawing. The layout size of the text stays
        // unscaled.
        s.textOverlays.value.forEach { t ->
            Text(
                t.text,
                style = TextStyle(
                    color = t.color,
                    fontSize = t.fontSize.sp,
                    fontFamily = FONT_FAMILIES.getOrNull(t.fontIndex),
                    fontWeight = FONT_WEIGHTS.getOrNull(t.fontIndex),
                    fontStyle = FONT_STYLES.getOrNull(t.fontIndex),
                    textAlign = TextAlign.Center,
                    shadow = Shadow(Color.Black.copy(alpha = 0.5f), Offset(0f, 1f), 4f),
                ),
                modifier = Modifier.centeredAt(t.offset).graphicsLayer { rotationZ = t.rotation; scaleX = t.scale; scaleY = t.scale }
            )
        }
        s.emojiOverlays.value.forEach { e ->
            Text(
                e.emoji,
                fontSize = e.size.sp,
                modifier = Modifier.centeredAt(e.offset).graphicsLayer { rotationZ = e.rotation; scaleX = e.scale; scaleY = e.scale }
            )
        }
        // If the selected id no longer resolves to an overlay, the chain yields null and no frame
        // is drawn.
        s.selectedId.value?.let { getOverlayInfo(it, s.textOverlays.value, s.emojiOverlays.value, density) }?.let { info ->
            Canvas(Modifier.fillMaxSize()) {
                val h = handlePositions(info)
                // The frame is traced through the handle points in list order and closed back to
                // the first, so it needs at least one point.
                val frame = Path().apply { moveTo(h[0].x, h[0].y); h.drop(1).forEach { lineTo(it.x, it.y) }; close() }
                drawPath(frame, Color.White, style = Stroke(1.dp.toPx()))
                // Every handle gets a 6 dp dot, and the fourth point (index 3) is drawn in the
                // accent colour.
                h.forEachIndexed { i, p -> drawCircle(if (i == 3) Color(0xFFA8A800) else Color.White, 6.dp.toPx(), p) }
            }
        }
        if (s.activeTool.value != StickerEditorTool.NONE || s.hasOverlays) {
            // The handle touch size in pixels. For example, density 2.5 gives 40 px.
            val handleT = 16f * density
            // Keyed on the tool, so switching tools builds a fresh handler. The shared states are
            // passed in, so the handler writes into this editor's state directly.
            val drag = remember(s.activeTool.value) {
                SparkDragGestureHandler(
                    s.activeTool, density, handleT, s.selectedId, s.textOverlays, s.emojiOverlays, s.dragMode,
                    s.dragCX, s.dragCY, s.dragAngle, s.dragRot, s.dragDist, s.dragScale
                )
            }
            // Both pointerInput blocks are keyed on the tool, so their gesture coroutines restart
            // when the tool changes: first the tap handling, then the drag handler.
            Box(
                Modifier
                    .fillMaxSize()
                    .pointerInput(s.activeTool.value) {
                        sparkHandlePointerInput(
                            s.activeTool, s.pendingOffset, s.showTextDialog, s.textInput, s.showEmojiPicker,
                            s.textOverlays, s.emojiOverlays, s.selectedId, density
                        )
                    }
                    .pointerInput(s.activeTool.value, drag)
            )
        }
    }
}

/** Farben und Schriften des Text-Werkzeugs unter der Vorschau. */
@Composable
internal fun SparkTextToolStrip(s: SparkOverlayState) {
    // Built once per composition. Both pickers read and write the shared colour and font states,
    // so the choice carries over to the text dialog.
    val swatch = remember { ColorSwatchItemContent(SPARK_TEXT_COLORS, s.textColor) }
    val font = remember { FontPickerItemContent(s.textFontIndex) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.status_creation_text_add_hint), color = Color.White, fontSize = 13.sp)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // One swatch per colour, addressed by its index in SPARK_TEXT_COLORS.
            items(SPARK_TEXT_COLORS.size) { i -> swatch(this, i) }
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One font entry per name in FONT_NAMES, whose index becomes textFontIndex.
            items(FONT_NAMES.size) { i -> font(this, i) }
        }
    }
}

/** Der Text-Dialog und die Emoji-Auswahl, die ein Tippen auf die Vorschau öffnet. */
@Composable
internal fun SparkOverlayDialogs(s: SparkOverlayState) {
    // Stays open while the flag is true. The confirm and dismiss helpers receive the same flag,
    // and dismissing outside simply clears it.
    if (s.showTextDialog.value) {
        AlertDialog(
            onDismissRequest = { s.showTextDialog.value = false },
            title = { Text(stringResource(R.string.status_creation_add_text_dialog_title)) },
            text = { SparkAddEditorScreenColumn(s.textInput, SPARK_TEXT_COLORS, s.textColor, s.textFontIndex)() },
            confirmButton = {
                SparkTextDialogConfirmButton(
                    s.textInput, s.textOverlays, s.pendingOffset, s.textColor, s.textFontIndex,
                    s.selectedId, s.activeTool, s.showTextDialog
                )()
            },
            dismissButton = { SparkTextDialogDismissButton(s.showTextDialog)() }
        )
    }
    // The emoji picker follows the same flag pattern. Its grid receives the pending position and
    // the emoji list, and its single button receives only the flag.
    if (s.showEmojiPicker.value) {
        AlertDialog(
            onDismissRequest = { s.showEmojiPicker.value = false },
            text = { sparkInvokeGridContent(s.emojiOverlays, s.pendingOffset, s.selectedId, s.activeTool, s.showEmojiPicker) },
            confirmButton = { SparkAddEditorScreenTextButton(s.showEmojiPicker)() }
        )
    }
}
