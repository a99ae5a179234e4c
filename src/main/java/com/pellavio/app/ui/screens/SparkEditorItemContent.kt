/*
 * Renders the closing block of the spark editor list: an optional error line, the generate button
 * and a dimmed hint. The class holds state objects and callbacks owned by its caller, so writes
 * made here show up wherever else that state is read. On click, a multi-image spark picks its
 * music fields from whichever source is set and passes them with the images and text to
 * onUploadImageSpark, tracking progress in isUploadingImages and imageUploadProgress. Any other
 * spark hands the video editing state to doProcess instead. The button stays disabled while
 * isProcessing or isUploadingImages is true.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer
import com.pellavio.app.R
import com.pellavio.app.data.local.SparkFilterId
import com.pellavio.app.data.network.AudiusTrack
import com.pellavio.app.data.network.LetheMusicTrack
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.viewmodel.MusicSearchViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Frame width and height arrive as lambdas, so doProcess gets the sizes current at click time
 * rather than at construction.
 */
internal class SparkEditorItemContent(
    private val processingError: MutableState<String?>,
    private val isMultiImage: Boolean,
    private val preSelectedMusicTitle: String?,
    private val preSelectedMusicArtist: String?,
    private val preSelectedMusicCoverUrl: String?,
    private val musicViewModel: MusicSearchViewModel,
    private val preSelectedSoundOriginId: String?,
    private val onUploadImageSpark: (List<Uri>, String, String, String?, String?, String?, String?, String?, Uri?, String?, String?, Int, (Float) -> Unit) -> Unit,
    private val isUploadingImages: MutableState<Boolean>,
    private val imageUploadProgress: MutableFloatState,
    private val selectedTrack: State<AudiusTrack?>,
    private val selectedLetheTrack: State<LetheMusicTrack?>,
    private val localMusicUri: State<String?>,
    private val localMusicTitle: State<String?>,
    private val localMusicName: State<String?>,
    private val localMusicArtist: State<String?>,
    private val imageOrder: MutableState<List<Uri>>,
    private val sparkTitle: MutableState<String>,
    private val sparkDescription: MutableState<String>,
    private val sparkCategory: MutableState<String>,
    private val videoPlayer: ExoPlayer,
    private val scope: CoroutineScope,
    private val isProcessing: MutableState<Boolean>,
    private val processingProgress: MutableFloatState,
    private val isImage: Boolean,
    private val frameRatio: Float,
    private val mediaAspect: Float,
    private val frameWidthPx: () -> Float,
    private val frameHeightPx: () -> Float,
    private val context: Context,
    private val viewModel: MainViewModel,
    private val onFinish: (Uri, String, String, String) -> Unit,
    private val mediaUri: Uri,
    private val imageDurationSec: MutableIntState,
    private val videoDurationMs: MutableLongState,
    private val musicOffsetFrac: MutableFloatState,
    private val mediaNativeWidth: MutableIntState,
    private val mediaNativeHeight: MutableIntState,
    private val vidScale: MutableFloatState,
    private val vidOffset: MutableState<Offset>,
    private val isOriginalMuted: MutableState<Boolean>,
    private val selectedFilter: MutableState<SparkFilterId>,
    private val musicVolume: MutableFloatState,
    private val originalVolume: MutableFloatState,
    private val trimStartMs: MutableLongState,
    private val trimEndMs: MutableLongState,
) {
    // As an extension on LazyItemScope, this must be called from inside a lazy list item.
    @Composable
    fun LazyItemScope.Content() {
        // Reading through the delegate makes this composition recompose when processingError
        // changes, so the line appears and disappears with it.
        val procError by processingError
        procError?.let { error ->
            Text(
                text = "⚠ $error",
                color = Color(0xFFFF5252),
                fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 0.dp, vertical = 4.dp)
            )
        }

        Spacer(Modifier.height(8.dp))

        // ── Generate Button ────────────────────────────────────────────────
        Button(
            onClick = {
                if (isMultiImage) {
                    // Both values are set before the upload starts, which disables the button at
                    // once and clears progress from any earlier upload.
                    isUploadingImages.value = true
                    imageUploadProgress.floatValue = 0f

                    val hasAudiusMusic = selectedTrack.value != null
                    val hasLetheMusic = selectedLetheTrack.value != null
                    val hasLocalMusic = localMusicUri.value != null
                    val hasLocalFileMusic = hasLocalMusic
                    // hasDigitalMusic is true when any freshly picked source exists, and it gates
                    // every fallback to the preselected values below.
                    val hasDigitalMusic = hasAudiusMusic || hasLetheMusic || hasLocalFileMusic

                    // The first non-null value wins, in this order: selectedTrack,
                    // selectedLetheTrack, the local file's title or else its name, then the
                    // preselected title. For example, a local file with no title but a name gives
                    // the name. A local file with neither gives null, because hasDigitalMusic is
                    // then true and the preselected title is skipped.
                    val finalMusicTitle = selectedTrack.value?.title
                        ?: selectedLetheTrack.value?.title
                        ?: (if (hasLocalFileMusic) (localMusicTitle.value ?: localMusicName.value)
                           else null)
                        ?: (if (!hasDigitalMusic) preSelectedMusicTitle else null)

                    val finalMusicArtist = selectedTrack.value?.artistName
                        ?: selectedLetheTrack.value?.artist
                        ?: (if (hasLocalFileMusic) localMusicArtist.value else null)
                        ?: (if (!hasDigitalMusic) preSelectedMusicArtist else null)

                    // A local file has no cover here. Picking one also makes hasDigitalMusic true,
                    // so the cover ends up null.
                    val finalMusicCover = selectedTrack.value?.coverUrl
                        ?: selectedLetheTrack.value?.coverUrl
                        ?: (if (!hasDigitalMusic) preSelectedMusicCoverUrl else null)

                    // Only a Lethe pick clears the local URI. Otherwise any stored string is
                    // parsed and passed on.
                    val finalLocalMusicUri = if (hasLetheMusic) null
                        else localMusicUri.value?.let { Uri.parse(it) }

                    val finalAudiusTrackId = selectedTrack.value?.id
                    // Despite its name, this also carries the Lethe track's audioUrl. The !! is
                    // reached only after the null check on the same state.
                    val finalAudiusTrackStreamUrl = if (selectedTrack.value != null) musicViewModel.selectedTrackStreamUrl.value
                        else if (selectedLetheTrack.value != null) selectedLetheTrack.value!!.audioUrl
                        else null
                    // With no track picked, for example only a local file or only the preselected
                    // sound, the duration sent is 0.
                    val finalMusicDuration = selectedTrack.value?.duration ?: selectedLetheTrack.value?.durationSeconds ?: 0

                    // The preselected origin is forwarded only when nothing new was picked, so any
                    // fresh pick replaces it.
                    val finalSoundOriginId = if (hasDigitalMusic) null else preSelectedSoundOriginId

                    // Arguments follow the callback's parameter order. Images go in the current
                    // imageOrder, and title and description are trimmed. An empty category becomes
                    // null, but a category of only spaces is passed through unchanged. The
                    // trailing lambda receives upload progress.
                    onUploadImageSpark(
                        imageOrder.value,
                        sparkTitle.value.trim(),
                        sparkDescription.value.trim(),
                        sparkCategory.value.ifEmpty { null },
                        finalMusicTitle,
                        finalMusicArtist,
                        finalMusicCover,
                        finalSoundOriginId,
                        finalLocalMusicUri,
                        finalAudiusTrackId,
                        finalAudiusTrackStreamUrl,
                        finalMusicDuration
                    ) { progress ->
                        imageUploadProgress.floatValue = progress
                        // Only a reported progress of 1 or more clears the uploading flag and
                        // re-enables the button. A callback that never reaches 1 leaves the button
                        // disabled.
                        if (progress >= 1f) {
                            isUploadingImages.value = false
                        }
                    }
                } else {
                    // ── TRIGGER BACKGROUND EXPORT ──
                    doProcess(
                        videoPlayer, scope, isProcessing, processingError, processingProgress,
                        isImage, musicViewModel, frameRatio, mediaAspect, frameWidthPx(), frameHeightPx(),
                        context, viewModel, onFinish, mediaUri, imageDurationSec, videoDurationMs,
                        localMusicUri, selectedTrack, selectedLetheTrack, musicOffsetFrac,
                        mediaNativeWidth, mediaNativeHeight, vidScale, vidOffset, isOriginalMuted,
                        selectedFilter, musicVolume, originalVolume, trimStartMs, trimEndMs,
                        sparkTitle, sparkDescription, sparkCategory
                    )
                }
            },
            enabled = !isProcessing.value && !isUploadingImages.value,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFFA8A800),
                disabledContainerColor = Color(0xFFA8A800).copy(alpha = 0.5f)
            )
        ) {
            Text(
                text = "Generate Spark →",
                fontWeight = FontWeight.Bold,
                fontSize = 15.sp
            )
        }

        Spacer(Modifier.height(8.dp))
        // The hint text comes from resources and is drawn at 35% opacity beneath the button.
        Text(
            text = stringResource(R.string.spark_editor_create_hint),
            color = Color.White.copy(alpha = 0.35f),
            fontSize = 11.sp
        )
    }
}
