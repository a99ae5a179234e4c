/*
 * Renders one thumbnail in a lazy list of images and, on tap, switches the editor's working state
 * to that image. The editor state lives in Compose state objects and a map passed in by the
 * caller, so this class reads and writes them in place. A tap first stores the current image's
 * strokes, text overlays and crop edges in savedStates under its Uri. It then restores the chosen
 * image's stored entry, or resets everything to empty. Thumbnails are drawn from items, while the
 * selection uses imageUris at the same index.
 */
package com.pellavio.app.ui.screens

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * Holds no state of its own. Each call to invoke draws the item at one index, and its tap handler
 * changes the shared state objects.
 */
internal class ImageEditorItemContent(
    private val items: List<Uri>,
    private val imageUris: List<Uri>,
    private val savedStates: MutableMap<Uri, EditResult>,
    private val currentIndex: MutableIntState,
    private val strokes: SnapshotStateList<DoodleStroke>,
    private val textOverlays: SnapshotStateList<TextOverlay>,
    private val currentImageUri: MutableState<Uri?>,
    private val cropInitialized: MutableState<Boolean>,
    private val cropLeft: MutableState<Float>,
    private val cropTop: MutableState<Float>,
    private val cropRight: MutableState<Float>,
    private val cropBottom: MutableState<Float>,
    private val canvasSize: MutableState<Size>,
    private val activeTool: MutableState<ActiveTool>,
    private val showBrushSlider: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Indexing throws if index is outside items. This Uri only feeds the thumbnail image.
        val strip = items[index]
        // Drives the thicker primary border and the primary-coloured badge for the selected item.
        val isSelected = index == currentIndex.intValue
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(RoundedCornerShape(8.dp))
                .border(
                    width = if (isSelected) 2.5.dp else 1.dp,
                    color = if (isSelected)
                        MaterialTheme.colorScheme.primary
                    else
                        MaterialTheme.colorScheme.outline.copy(alpha = 0.4f),
                    shape = RoundedCornerShape(8.dp),
                )
                .clickable {
                    // If imageUris has no entry at this index, the tap does nothing: nothing is
                    // saved and nothing is switched.
                    val selectedImage = imageUris.getOrNull(index) ?: return@clickable
                    // Keep the current image's edits before switching
                    val currentUri = currentImageUri.value
                    // When no image is current yet, there is nothing to save, so only the load
                    // below runs.
                    if (currentUri != null) {
                        // toList copies the snapshot lists, so the clear() calls below do not
                        // empty the saved entry. Tapping the already selected thumbnail saves and
                        // then restores the same values.
                        savedStates[currentUri] = EditResult(
                            strokes = strokes.toList(),
                            textOverlays = textOverlays.toList(),
                            cropLeft = cropLeft.value,
                            cropTop = cropTop.value,
                            cropRight = cropRight.value,
                            cropBottom = cropBottom.value,
                        )
                    }
                    // Switch to selected image
                    currentIndex.intValue = index
                    // The index and Uri are updated before the lookup, so the restore below
                    // applies to the new image.
                    currentImageUri.value = selectedImage
                    val saved = savedStates[selectedImage]
                    // Set to false on every switch, whether or not a saved entry exists.
                    cropInitialized.value = false
                    if (saved != null) {
                        strokes.clear()
                        strokes.addAll(saved.strokes)
                        textOverlays.clear()
                        textOverlays.addAll(saved.textOverlays)
                        cropLeft.value = saved.cropLeft
                        cropTop.value = saved.cropTop
                        cropRight.value = saved.cropRight
                        cropBottom.value = saved.cropBottom
                    } else {
                        strokes.clear()
                        textOverlays.clear()
                        // An image with no saved entry starts with all four crop edges at 0f and
                        // no strokes or overlays.
                        cropLeft.value = 0f
                        cropTop.value = 0f
                        cropRight.value = 0f
                        cropBottom.value = 0f
                    }
                    // Every switch clears the active tool and hides the brush slider, even when
                    // restoring saved edits.
                    activeTool.value = ActiveTool.NONE
                    showBrushSlider.value = false
                },
            contentAlignment = Alignment.Center,
        ) {
            // Coil loads the Uri, cropped to fill the 56dp square.
            AsyncImage(
                model = strip,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // Small number badge so user knows which image is which
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(2.dp)
                    .size(16.dp)
                    .clip(CircleShape)
                    .background(
                        if (isSelected) MaterialTheme.colorScheme.primary
                        else Color.Black.copy(alpha = 0.55f)
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // Shows the one-based position, so index 0 shows "1".
                Text(
                    text = "${index + 1}",
                    fontSize = 9.sp,
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
