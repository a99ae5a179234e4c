/*
 * Shows the picked images as a horizontal strip of 72 dp tiles and, on tap, moves the shared
 * editor state from one image to another. The active image's text overlays, emoji overlays,
 * drawing paths and background colour live in four MutableState holders. The other images' values
 * sit in an index-keyed map owned by the caller. A tap copies the live holders into that map under
 * the old index, hands the new map to the callback, moves imageTabIndex, then loads the target's
 * entry back into the holders.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest

/**
 * LazyRow of image thumbnails.
 */
@Composable
internal fun ImageThumbnailRow(
    selectedImages: SnapshotStateList<Uri>,
    imageTabIndex: MutableIntState,
    savedPerImageState: Map<Int, PerImageStatusState>,
    textOverlaysState: MutableState<List<StickerTextOverlay>>,
    emojiOverlaysState: MutableState<List<StickerEmojiOverlay>>,
    drawingPathsState: MutableState<List<DrawingPathData>>,
    backgroundColorState: MutableState<Color?>,
    context: Context,
    onSavedPerImageStateChange: (Map<Int, PerImageStatusState>) -> Unit
) {
    // Items are keyed by list position, so a tile's identity follows its index, the same key used
    // by the saved-state map and imageTabIndex.
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // thumbState comes only from the saved map, so the active tile shows the background saved
        // when the user last left that image, not live edits. Images never saved fall back to an
        // empty PerImageStatusState and the dark grey default.
        itemsIndexed(
            items = selectedImages,
            key = { index, _ -> index },
            itemContent = { index, uri ->
                val isSelected = imageTabIndex.intValue == index
                val thumbState = savedPerImageState[index] ?: PerImageStatusState()
                val thumbBg = thumbState.backgroundColor ?: Color(0xFF1B1B1B)

                // Render as a mini preview without editors
                Box(
                    modifier = Modifier
                        .size(72.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .border(
                            width = if (isSelected) 2.5.dp else 1.dp,
                            color = if (isSelected) Color.Yellow else Color(0xFF444444),
                            shape = RoundedCornerShape(10.dp)
                        )
                        .background(thumbBg)
                        .clickable {
                            // Tapping the tile that is already active does nothing, so the map is
                            // written only when leaving one image for another.
                            if (imageTabIndex.intValue != index) {
                                // Save current state
                                val curState = PerImageStatusState(
                                    textOverlays = textOverlaysState.value,
                                    emojiOverlays = emojiOverlaysState.value,
                                    drawingPaths = drawingPathsState.value,
                                    backgroundColor = backgroundColorState.value
                                )

                                // Map plus pair returns a new map with the old index's entry added
                                // or replaced. Example: active 0, tap 2, so next holds key 0 with
                                // the live values plus whatever was saved for 2 earlier.
                                val next = savedPerImageState + (imageTabIndex.intValue to curState)
                                // The caller has to store next, because this composable only reads
                                // savedPerImageState and keeps no map of its own.
                                onSavedPerImageStateChange(next)
                                // The index moves only after next is built, since the state copied
                                // above has to be filed under the old index.
                                imageTabIndex.intValue = index

                                // Restore target
                                val targetState = next[index] ?: PerImageStatusState()
                                // The target is read from next rather than the old map. For an
                                // image never saved, this resets all four holders to
                                // PerImageStatusState's defaults.
                                textOverlaysState.value = targetState.textOverlays
                                emojiOverlaysState.value = targetState.emojiOverlays
                                backgroundColorState.value = targetState.backgroundColor
                                // Drawing paths are restored as well, so all four live holders
                                // match the entry for the new index.
                                drawingPathsState.value = targetState.drawingPaths
                            }
                        }
                ) {
                    // Thumbnail image
                    AsyncImage(
                        model = ImageRequest.Builder(context)
                            .data(uri)
                            .crossfade(true)
                            .build(),
                        contentDescription = "Image ${index + 1}",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )

                    // Dark overlay to make thumbnail slightly less bright
                    Box(
                        Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.2f))
                    )

                    // Selection dot / index badge
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(3.dp)
                            .size(22.dp)
                            .clip(CircleShape)
                            .doodleDotBorder(Color.Black, 2.dp)
                            .background(
                                if (isSelected) Color.Yellow else Color.Black.copy(alpha = 0.5f),
                                CircleShape
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // The badge shows the 1-based position, so index 0 shows 1. A yellow fill
                        // with black text marks the active tile.
                        Text(
                            "${index + 1}",
                            color = if (isSelected) Color.Black else Color.White,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    // Checkmark badge
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(3.dp)
                            .size(18.dp)
                            .clip(CircleShape)
                            .background(Color(0xFF4CAF50), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        // The green checkmark has no condition, so it appears on every tile.
                        Text("✓", color = Color.Black, fontSize = 10.sp,
                             fontWeight = FontWeight.Bold)
                    }
                }
            }
        )
    }
}
