/*
 * Draws one 56 dp thumbnail in the image tab strip of a status editor. It loads the picture from a
 * Uri and marks the thumbnail as current when its index matches the shared current index. A tap
 * runs an ImageStatusTabClick built from the editor's shared states: the per-image saved map, the
 * selection list, drawings, overlays, background, modes and transform values. The thumbnail itself
 * keeps no state of its own. A numbered badge in the lower right corner shows the position and is
 * highlighted for the current image.
 */
package com.pellavio.app.ui.screens

import android.net.Uri
import androidx.compose.foundation.Image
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
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter

/**
 * Holds references to the editor's state objects mainly to hand them to the click handler; only
 * items and the current index are read while drawing.
 */
internal class ImageStatusTabThumbnail(
    private val items: List<Uri>,
    private val savedPerState: MutableMap<Int, PerImageStatusState>,
    private val currentImageIndexDelegate: MutableIntState,
    private val selectedImages: SnapshotStateList<Uri>,
    private val completedDrawPaths: MutableState<List<DrawingPathData>>,
    private val textOverlaysDelegate: MutableState<List<StickerTextOverlay>>,
    private val emojiOverlaysDelegate: MutableState<List<StickerEmojiOverlay>>,
    private val stickerOverlaysDelegate: MutableState<List<StickerImageOverlay>>,
    private val selectedBackgroundColorDelegate: MutableState<Color?>,
    private val drawingModeEnabledDelegate: MutableState<Boolean>,
    private val selectedOverlayIdDelegate: MutableState<String?>,
    private val cropModeEnabledDelegate: MutableState<Boolean>,
    private val cropInitializedDelegate: MutableState<Boolean>,
    private val imageScaleDelegate: MutableFloatState,
    private val imageOffsetXDelegate: MutableFloatState,
    private val imageOffsetYDelegate: MutableFloatState,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie in 0 until items.size, otherwise this list access throws.
        val uri = items[index]
        // Reading intValue here during composition makes the thumbnail recompose whenever another
        // image becomes current.
        val isSel = index == currentImageIndexDelegate.intValue

        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(RoundedCornerShape(8.dp))
                .let { clickMod ->
                    val borderMod = if (isSel) {
                        // The current image gets a thicker primary-colored border so it stands out
                        // from the faint 1 dp outlines around the others.
                        clickMod.border(2.5.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(8.dp))
                    } else {
                        clickMod.border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.4f), RoundedCornerShape(8.dp))
                    }
                    // clickable is applied last, so the whole clipped and bordered square responds
                    // to taps.
                    borderMod.clickable(
                        onClick = remember(index, savedPerState) {
                            ImageStatusTabClick(
                                index = index,
                                selectedImages = selectedImages,
                                savedPerState = savedPerState,
                                completedDrawPaths = completedDrawPaths,
                                currentImageIndexDelegate = currentImageIndexDelegate,
                                textOverlaysDelegate = textOverlaysDelegate,
                                emojiOverlaysDelegate = emojiOverlaysDelegate,
                                stickerOverlaysDelegate = stickerOverlaysDelegate,
                                selectedBackgroundColorDelegate = selectedBackgroundColorDelegate,
                                drawingModeEnabledDelegate = drawingModeEnabledDelegate,
                                selectedOverlayIdDelegate = selectedOverlayIdDelegate,
                                cropModeEnabledDelegate = cropModeEnabledDelegate,
                                cropInitializedDelegate = cropInitializedDelegate,
                                imageScaleDelegate = imageScaleDelegate,
                                imageOffsetXDelegate = imageOffsetXDelegate,
                                imageOffsetYDelegate = imageOffsetYDelegate,
                            )
                        },
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            // Crop scaling fills the whole square and cuts off the edges of images whose aspect
            // ratio is not 1:1; no content description is given.
            Image(
                painter = rememberAsyncImagePainter(uri),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // Small index badge
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(2.dp)
                    .size(16.dp)
                    .clip(CircleShape)
                    .background(
                        if (isSel) MaterialTheme.colorScheme.primary
                        else Color.Black.copy(alpha = 0.55f),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The badge number is 1-based, so index 0 shows 1 and index 8 shows 9.
                Text(
                    text = (index + 1).toString(),
                    color = Color.White,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
