/*
 * Draws the image editor's bottom control area from state holders that the caller owns and passes
 * in at construction. Invoking the instance lays out, top to bottom, a thumbnail strip for
 * switching images when several are open, and then either crop controls or drawing controls,
 * depending on activeTool. The panel keeps no state of its own: every read and write goes through
 * the shared MutableState, MutableIntState and snapshot lists, so recomposition keeps the panel
 * and the rest of the editor in step. Switching images, resetting the crop and applying it are
 * handed to SwitchToImageAction, initCropRect and saveCroppedImage.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Each constructor parameter is kept as a val, so the panel reads and writes the caller's state
 * holders directly.
 */
internal class ImageEditorBottomPanel(
    val isMulti: Boolean,
    val thumbnailScrollState: LazyListState,
    val imageUris: List<Uri>,
    val savedStates: MutableMap<Int, EditorSavedState>,
    val currentIndex: MutableIntState,
    val strokes: SnapshotStateList<DrawingStroke>,
    val textOverlays: SnapshotStateList<TextOverlay>,
    val currentImageUri: MutableState<Uri>,
    val cropInitialized: MutableState<Boolean>,
    val cropLeft: MutableState<Float>,
    val cropTop: MutableState<Float>,
    val cropRight: MutableState<Float>,
    val cropBottom: MutableState<Float>,
    val canvasSize: MutableState<IntSize>,
    val activeTool: MutableState<EditorTool>,
    val showBrushSlider: MutableState<Boolean>,
    val scope: CoroutineScope,
    val context: Context,
    val isApplyingCrop: MutableState<Boolean>,
    val strokeWidth: MutableState<Float>,
    val paletteColors: List<Color>,
    val currentColor: MutableState<Color>,
    val captionText: MutableState<String>
) {
    @Composable
    operator fun invoke() {

        // Bottom controls panel

        Column(Modifier.fillMaxWidth().imePadding().background(MaterialTheme.colorScheme.surface.copy(alpha = 0.9f)).padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

            // Thumbnail strip (only when multiple images)
            if (isMulti) {
                // The caller supplies the scroll state, so the caller can also read or drive the
                // strip's position.
                LazyRow(
                    modifier             = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    state                = thumbnailScrollState,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    itemsIndexed(imageUris) { idx, uri ->
                        val isSelected = idx == currentIndex.intValue
                        // The edit badge depends only on whether savedStates has an entry keyed by
                        // this list position. Keys are indices into imageUris, so they point to
                        // the right image only while that list keeps its order.
                        val hasEdits   = savedStates.containsKey(idx)
                        // The click handler is a SwitchToImageAction built from this thumbnail's
                        // index and the whole set of shared editor state. A new instance is built
                        // on every recomposition of the item.
                        Box(
                            modifier = Modifier.size(60.dp).clip(RoundedCornerShape(4.dp))
                                .then(if (isSelected) Modifier.border(2.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(4.dp)) else Modifier)
                                .clickable(onClick = SwitchToImageAction(idx, imageUris, savedStates, strokes, textOverlays, currentIndex, currentImageUri, cropInitialized, cropLeft, cropTop, cropRight, cropBottom, canvasSize, activeTool, showBrushSlider))
                        ) {
                            // ContentScale.Crop fills the 60dp square and trims whatever
                            // overflows, so thumbnails of any aspect ratio come out the same size.
                            coil.compose.AsyncImage(model = uri, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = androidx.compose.ui.layout.ContentScale.Crop)
                            if (hasEdits) {
                                // A small circular marker in the top-end corner flags images that
                                // have saved edits.
                                Box(Modifier.align(Alignment.TopEnd).size(14.dp).background(MaterialTheme.colorScheme.primary, CircleShape), Alignment.Center) { Text("✎", fontSize = 7.sp, color = MaterialTheme.colorScheme.onPrimary) }
                            }
                        }
                    }
                }
            }

            // Tool sub-panels
            if (activeTool.value == EditorTool.CROP) {
                // Crop controls
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceEvenly, Alignment.CenterVertically) {
                    // Reset hands the crop state holders and canvasSize to initCropRect, which
                    // receives everything it needs to rebuild the rectangle.
                    TextButton(onClick = { initCropRect(cropLeft, cropTop, canvasSize, cropRight, cropBottom, cropInitialized) }) { Text(stringResource(R.string.image_editor_reset_crop)) }
                    Button(
                        onClick = {
                            if (cropInitialized.value && !isApplyingCrop.value) {
                                // The flag is set before launching, and the condition above checks
                                // it. A second tap before recomposition disables the button
                                // therefore does nothing, and a tap while cropInitialized is false
                                // is ignored too.
                                isApplyingCrop.value = true
                                // Crop rectangle and canvas size are taken at click time
                                val cropL = cropLeft.value
                                val cropT = cropTop.value
                                val cropR = cropRight.value
                                val cropB = cropBottom.value
                                val size = canvasSize.value
                                // saveCroppedImage runs on the IO dispatcher, off the main thread,
                                // and uses the copied locals instead of the live state. Nothing in
                                // this file clears isApplyingCrop; the flag is passed to
                                // saveCroppedImage together with the state holders it may update.
                                scope.launch(Dispatchers.IO) {
                                    saveCroppedImage(context, size, cropL, cropT, cropR, cropB, currentImageUri, strokes, textOverlays, cropInitialized, isApplyingCrop, activeTool)
                                }
                            }
                        },
                        enabled = !isApplyingCrop.value
                    ) {
                        // While a crop is being applied, an 18dp spinner replaces the label and
                        // the button stays disabled.
                        if (isApplyingCrop.value) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        else Text(stringResource(R.string.image_editor_apply_crop))
                    }
                }
            } else {
                // Drawing: brush size + color palette
                if (showBrushSlider.value) {
                    Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.CenterVertically) {
                        Text(stringResource(R.string.image_editor_size_label), style = MaterialTheme.typography.labelSmall, modifier = Modifier.width(48.dp))
                        // Brush width is limited to 4..40 and is written on every drag step. For
                        // example, the middle of the track gives 4 + (40 - 4) / 2 = 22.
                        Slider(value = strokeWidth.value, onValueChange = { strokeWidth.value = it }, modifier = Modifier.weight(1f), valueRange = 4f..40f)
                    }
                }
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceEvenly, Alignment.CenterVertically) {
                    // A swatch counts as selected when its colour equals currentColor, so if a
                    // colour appears twice in the palette, both copies get the white ring.
                    paletteColors.forEach { c ->
                        val sel = c == currentColor.value
                        Box(
                            modifier = Modifier.size(38.dp).clip(CircleShape).background(c)
                                .then(if (sel) Modifier.border(3.dp, Color.White, CircleShape) else Modifier)
                                .clickable { currentColor.value = c }
                        )
                    }
                }
                // The caption is kept in captionText on every keystroke, and singleLine stops
                // newlines from being entered in the field.
                OutlinedTextField(value = captionText.value, onValueChange = { captionText.value = it }, modifier = Modifier.fillMaxWidth().padding(top = 6.dp), textStyle = MaterialTheme.typography.bodyMedium, placeholder = { Text(stringResource(R.string.image_editor_caption_hint)) }, singleLine = true, shape = MaterialTheme.shapes.small)
            }
        }
    }
}
