package com.pellavio.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.createMultipleStatuses
import com.pellavio.app.ui.createStatus

/**
 * Publishes image statuses.
 *
 * When [selectedImages] is non-empty, renders every image (preserving each
 * image's individual background colour, overlays and drawing paths from
 * [savedPerState]), saves them to the gallery and publishes them in a single
 * call to [MainViewModel.createMultipleStatuses]; on success the user is
 * navigated back.
 *
 * When empty, renders and publishes the single-tab state.
 */
internal suspend fun publishImageStatuses(
    selectedImages: SnapshotStateList<Uri>,
    savedPerState: Map<Int, PerImageStatusState>,
    context: Context,
    snapBoxSize: Long,
    snapDensity: Float,
    viewModel: MainViewModel,
    snapDuration: Int,
    asLetheTeam: Boolean,
    snapMusicUrl: String?,
    snapMusicTitle: String?,
    snapMusicArtist: String?,
    snapMusicDurSec: Int?,
    snapMusicOffSec: Float?,
    snapLinkUrl: String?,
    snapLinkLabel: String?,
    textOverlaysState: MutableState<List<StickerTextOverlay>>,
    emojiOverlaysState: MutableState<List<StickerEmojiOverlay>>,
    backgroundColorState: MutableState<Color?>,
    onNavigateBack: () -> Unit
) {
    // Each index renders from its own saved entry. An index missing from savedPerState renders
    // with a default PerImageStatusState, not with the live editor state.
    if (selectedImages.isNotEmpty()) {
        // Render every image, then publish them in a single call.
        val imageUris = selectedImages.indices.map { i ->
            val s = savedPerState[i] ?: PerImageStatusState()
            val file = renderStatusImageToFile(
                context, selectedImages[i],
                s.backgroundColor, s.textOverlays, s.emojiOverlays,
                snapBoxSize, snapDensity, s.drawingPaths, s.stickerOverlays
            )
            Uri.fromFile(file)
        }
        // Every rendered file goes to the gallery before publishing, so the gallery copies remain
        // even when createMultipleStatuses reports failure.
        imageUris.forEach { saveStatusToGallery(context, it, false) }
        // All images are sent in one call. The screen closes only when that call reports success;
        // otherwise the user stays on it.
        viewModel.createMultipleStatuses(
            imageUris, "image", snapDuration, asLetheTeam,
            snapMusicUrl, snapMusicTitle, snapMusicArtist,
            snapMusicDurSec, snapMusicOffSec, snapLinkUrl, snapLinkLabel
        ) { success -> if (success) onNavigateBack() }
    } else {
        // Single image without a base photo.
        val s = savedPerState[0] ?: PerImageStatusState(
            textOverlays = textOverlaysState.value,
            emojiOverlays = emojiOverlaysState.value,
            backgroundColor = backgroundColorState.value
        )
        // A saved entry at index 0 takes precedence over the live editor state. Drawing paths come
        // only from such an entry. A null base image means the output has no photo underneath.
        val file = renderStatusImageToFile(
            context, null,
            s.backgroundColor, s.textOverlays, s.emojiOverlays,
            snapBoxSize, snapDensity, s.drawingPaths, s.stickerOverlays
        )
        val uri = Uri.fromFile(file)
        saveStatusToGallery(context, uri, false)
        viewModel.createStatus(
            uri, "image", snapDuration, asLetheTeam,
            snapMusicUrl, snapMusicTitle, snapMusicArtist,
            snapMusicDurSec, snapMusicOffSec, snapLinkUrl, snapLinkLabel
        ) { success -> if (success) onNavigateBack() }
    }
}
