/*
 * Publishes an edited video as a status. It pauses playback, then builds a trimmed file, burning
 * in overlays only when any exist. It saves the file to the gallery and asks the view model to
 * create the status. The owner sees progress and failure only through isTranscoding and
 * transcodingError.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.createStatus

/**
 * The function suspends while transcoding, so callers launch it in a coroutine. The trim bounds
 * and duration are read once, so later edits do not affect this run.
 */
internal suspend fun publishVideoStatus(exoPlayer: ExoPlayer, snapTxtOverlays: List<StickerTextOverlay>, snapEmojiOverlays: List<StickerEmojiOverlay>, context: Context, viewModel: MainViewModel, uri: Uri, snapBoxSize: Long, snapDensity: Float, asLetheTeam: Boolean, isPlaying: MutableState<Boolean>, isTranscoding: MutableState<Boolean>, transcodingError: MutableState<String?>, trimStartMs: MutableLongState, trimEndMs: MutableLongState, durationHours: MutableIntState, onNavigateBack: () -> Unit) {
    // Pause playback before transcoding
    isPlaying.value = false
    exoPlayer.pause()

    // The busy flag is set and any old error is cleared before the long transcode begins.
    isTranscoding.value = true
    transcodingError.value = null
    try {
        // If both overlay lists are empty, only trimming runs. A single text overlay sends the
        // video through the ffmpeg overlay path, with box size and density passed along.
        val resultUri = if (snapTxtOverlays.isEmpty() && snapEmojiOverlays.isEmpty()) {
            transcodeVideoForStatus(context, uri, trimStartMs.longValue, trimEndMs.longValue)
        } else {
            transcodeVideoWithOverlays(
                context,
                viewModel.ffmpegProvider,
                uri,
                trimStartMs.longValue,
                trimEndMs.longValue,
                snapTxtOverlays,
                snapEmojiOverlays,
                snapBoxSize,
                snapDensity
            )
        }
        // The flag is cleared once the file exists, and any error thrown while saving or creating
        // still reaches the catch.
        isTranscoding.value = false
        saveStatusToGallery(context, resultUri, isVideo = true)
        // The trailing nulls fill optional parameters. A false result leaves the screen open with
        // no error set.
        viewModel.createStatus(resultUri, "video", durationHours.intValue, asLetheTeam, null, null, null, null, null, null, null) { 
            if (it) onNavigateBack() 
        }
    } catch (e: Exception) {
        isTranscoding.value = false
        // An exception without a message gets a fixed fallback text, so the error state is
        // non-null after any caught failure.
        transcodingError.value = e.message ?: "Unbekannter Fehler"
    }
}
