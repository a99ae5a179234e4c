/*
 * Builds the chat video editor screen: it picks a source video, previews it in a looping
 * ExoPlayer, and collects trim, mute, music, colour and output height settings into Compose state.
 * A second ExoPlayer plays the picked music so the preview can be heard with it, and a 100 ms
 * polling loop keeps the playhead, the play icon and the trim loop in step. Dragging on the trim
 * bar goes through VideoTrimPointerHandler, which reads the current values through
 * rememberUpdatedState holders. Sending runs runTranscodeWithEdit into a cache file and passes the
 * result to sendVideoMessage. On success it clears the pending reply and the editor attachments,
 * then leaves the screen.
 */
package com.pellavio.app.ui.screens

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.pellavio.app.data.local.AudioOverlay
import com.pellavio.app.data.local.ColorAdjustments
import com.pellavio.app.data.local.runTranscodeWithEdit
import com.pellavio.app.ui.MainViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File

/**
 * Trims and edits a video before it goes into the chat: a window of 1 to 60 seconds, sound on or
 * off, a music track from the device under it, brightness/contrast/saturation and the output
 * height. Sending exports the edit and sends it (with a reply the chat left waiting). Without a
 * video the editor first asks for one.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatVideoEditorScreen(
    videoUri: Uri?,
    chatId: String,
    isGroup: Boolean,
    viewModel: MainViewModel,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Falls back to the first queued editor attachment when no URI is passed in. If both are
    // missing, the source stays null and the launch effect below opens the picker.
    val source = remember { mutableStateOf(videoUri ?: viewModel.videoAttachmentsForEditor.firstOrNull()) }
    // Stays 0 until a duration arrives through the listener it is handed. Send stays disabled and
    // the trim bar draws nothing while it is 0.
    val videoDurationMs = remember { mutableLongStateOf(0L) }
    val trimStartMs = remember { mutableLongStateOf(0L) }
    // 0 means no end is known yet. The looping check below skips any trim end of 0, so an empty
    // window never causes constant seeking.
    val trimEndMs = remember { mutableLongStateOf(0L) }
    val positionMs = remember { mutableLongStateOf(0L) }
    val isPlaying = remember { mutableStateOf(false) }
    val muteAudio = remember { mutableStateOf(false) }
    // The clip's clipDurationMs is kept equal to the trim length, both when music is picked and on
    // every trim change.
    val musicClip = remember { mutableStateOf<VideoAudioClip?>(null) }
    val musicVolume = remember { mutableFloatStateOf(0.8f) }
    val colorAdjustments = remember { mutableStateOf(ColorAdjustments()) }
    val targetHeight = remember { mutableIntStateOf(720) }
    val exporting = remember { mutableStateOf(false) }
    val exportProgress = remember { mutableFloatStateOf(0f) }
    // Set by the Canvas's onSizeChanged and shared with the trim handler, which needs the width in
    // pixels to map touches to times.
    val barWidthPx = remember { mutableFloatStateOf(0f) }

    val pickVideo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // Resetting the duration first disables Send and the trim drawing until the new
            // video's length is known.
            videoDurationMs.longValue = 0L
            source.value = uri
        }
    }
    val pickMusic = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // Without an original name the title falls back to "Musik". Any text after the last
            // dot is dropped from the title.
            val name = viewModel.getOriginalName(uri) ?: "Musik"
            // Returns 0 when the length can't be read. With a total of 0, the total never exceeds
            // the clip length, so the "Musik-Start" slider stays hidden.
            val total = audioDurationMs(context, uri)
            musicClip.value = VideoAudioClip(
                title = name.substringBeforeLast('.'), artist = null, streamUrl = uri.toString(),
                totalDurationMs = total, clipDurationMs = (trimEndMs.longValue - trimStartMs.longValue).coerceAtLeast(0L)
            )
        }
    }
    // Runs once on entry, so an editor opened without a video asks for one at once.
    LaunchedEffect(Unit) { if (source.value == null) pickVideo.launch("video/*") }

    val player = remember { ExoPlayer.Builder(context).build() }
    val musicPreviewPlayer = remember { ExoPlayer.Builder(context).build() }
    DisposableEffect(Unit) {
        // Receives the duration and trim states plus the music player, so the listener is able to
        // update them from player events.
        val listener = chatVideoEditorPlayerListener(player, videoDurationMs, trimStartMs, trimEndMs, musicPreviewPlayer)
        player.addListener(listener)
        // The listener is removed before release, and both players are released when the screen
        // leaves composition.
        onDispose {
            player.removeListener(listener)
            player.release()
            musicPreviewPlayer.release()
        }
    }
    // Keyed on the source, so picking another video replaces the preview's media item and prepares
    // it again.
    LaunchedEffect(source.value) {
        source.value?.let {
            player.setMediaItem(MediaItem.fromUri(it))
            player.prepare()
        }
    }
    LaunchedEffect(musicClip.value) {
        val clip = musicClip.value
        // Removing the music clears the preview player, so nothing keeps playing under the video.
        if (clip == null) musicPreviewPlayer.clearMediaItems()
        else {
            musicPreviewPlayer.setMediaItem(MediaItem.fromUri(clip.streamUrl))
            musicPreviewPlayer.prepare()
        }
    }
    // Muting only affects the preview volume here. The export gets the same flag separately as
    // muteAudio.
    LaunchedEffect(muteAudio.value) { player.volume = if (muteAudio.value) 0f else 1f }
    LaunchedEffect(musicVolume.floatValue) { musicPreviewPlayer.volume = musicVolume.floatValue }
    // The preview loops inside the trim window and follows the position for the bar.
    LaunchedEffect(Unit) {
        // Polls every 100 ms for as long as the screen is composed. Position and isPlaying are
        // read from the player, not from events.
        while (true) {
            positionMs.longValue = player.currentPosition
            isPlaying.value = player.isPlaying
            // Example: with trim 5000–15000, once playback reaches 15000 the video jumps back to
            // 5000. The check runs only while playing and only when a trim end is known.
            if (player.isPlaying && trimEndMs.longValue > 0 && player.currentPosition >= trimEndMs.longValue) {
                player.seekTo(trimStartMs.longValue)
                // The music restarts at its own start offset, matching the video restarting at the
                // trim start.
                musicClip.value?.let { musicPreviewPlayer.seekTo(it.startOffsetMs) }
            }
            delay(100)
        }
    }

    // The trim handler is remembered once and its pointerInput(Unit) never restarts. It therefore
    // reads the duration, trim values and callbacks through these holders to see their latest
    // values.
    val latestDuration = rememberUpdatedState(videoDurationMs.longValue)
    val latestTrimStart = rememberUpdatedState(trimStartMs.longValue)
    val latestTrimEnd = rememberUpdatedState(trimEndMs.longValue)
    val latestOnDragStart = rememberUpdatedState<() -> Unit> { player.pause() }
    val latestOnDragEnd = rememberUpdatedState<() -> Unit> { }
    val latestOnTrimChange = rememberUpdatedState<(Long, Long) -> Unit> { s, e ->
        trimStartMs.longValue = s
        trimEndMs.longValue = e
        // Keeps the music length equal to the new trim. Example: s = 2000, e = 12000 gives a
        // clipDurationMs of 10000.
        musicClip.value = musicClip.value?.copy(clipDurationMs = e - s)
    }
    val latestOnSeekTo = rememberUpdatedState<(Long) -> Unit> { ms -> player.seekTo(ms) }
    val trimHandler = remember {
        VideoTrimPointerHandler(latestDuration, latestTrimStart, latestTrimEnd, latestOnDragStart, latestOnDragEnd, barWidthPx, latestOnTrimChange, latestOnSeekTo)
    }

    // Does nothing without a source or while an export runs. Because exporting is set before the
    // coroutine starts, a second tap cannot start a second export.
    val send: () -> Unit = send@{
        val input = source.value ?: return@send
        if (exporting.value) return@send
        exporting.value = true
        exportProgress.floatValue = 0f
        // The preview is paused so it doesn't keep playing during the export.
        player.pause()
        scope.launch {
            // Each export writes a new timestamped file under cacheDir/video_editor. mkdirs
            // creates the folder on first use.
            val out = File(File(context.cacheDir, "video_editor").apply { mkdirs() }, "edit_${System.currentTimeMillis()}.mp4")
            val ok = try {
                val (w, h) = videoSize(context, input)
                val adjust = colorAdjustments.value
                // At most one music overlay is passed, built from the clip's URL, start offset,
                // length and timeline start. Without music the list is empty.
                val overlays = musicClip.value?.let { listOf(AudioOverlay(it.streamUrl, it.startOffsetMs, it.clipDurationMs, it.timelineStartMs)) } ?: emptyList()
                // Colour settings are passed only when not neutral, otherwise null. A trim end
                // equal to or past the video length is sent as 0. Example: with a 30000 ms video,
                // an end of 30000 becomes 0 while an end of 20000 stays 20000.
                runTranscodeWithEdit(
                    context = context,
                    targetHeight = targetHeight.intValue,
                    colorAdjustments = adjust.takeIf { !it.isNeutral },
                    cropRect = null,
                    cropAspect = null,
                    videoWidthPx = w,
                    videoHeightPx = h,
                    trimStartMs = trimStartMs.longValue,
                    trimEndMs = trimEndMs.longValue.takeIf { it < videoDurationMs.longValue } ?: 0L,
                    inputUri = input,
                    muteAudio = muteAudio.value,
                    videoAudioVolume = 1f,
                    musicVolume = musicVolume.floatValue,
                    audioOverlayUrls = overlays,
                    outputFile = out,
                    onProgress = { p -> exportProgress.floatValue = p }
                )
            } catch (e: Exception) {
                // Any exception shows the message in a long toast and counts as a failed export,
                // so nothing is sent.
                Toast.makeText(context, "Export fehlgeschlagen: ${e.message}", Toast.LENGTH_LONG).show()
                false
            }
            // Reset before checking the result, so the overlay disappears and the buttons come
            // back on both success and failure.
            exporting.value = false
            // Sends only when the export reports success and the output file is not empty.
            // Otherwise the user stays in the editor with the current settings.
            if (ok && out.length() > 0) {
                // Without a waiting reply, an all-null PendingMediaReply is sent instead.
                val r = viewModel.pendingMediaReply.value ?: MainViewModel.PendingMediaReply(null, null, null, null)
                sendVideoMessage(false, isGroup, viewModel, chatId, out, r)
                // The reply and the queued attachments are consumed by this send, so they are
                // cleared before leaving the screen.
                viewModel.setPendingMediaReply(null, null, null, null)
                viewModel.videoAttachmentsForEditor.clear()
                onBack()
            }
        }
    }
    // The empty handler swallows the system back gesture during an export, while the top bar's
    // back button is disabled.
    BackHandler(enabled = exporting.value) { }

    Scaffold(
        containerColor = Color.Black,
        topBar = {
            TopAppBar(
                title = { Text("Video bearbeiten") },
                navigationIcon = { IconButton(onClick = onBack, enabled = !exporting.value) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück") } },
                actions = {
                    IconButton(onClick = { pickVideo.launch("video/*") }, enabled = !exporting.value) { Icon(Icons.Default.VideoLibrary, "Anderes Video") }
                    IconButton(onClick = send, enabled = source.value != null && videoDurationMs.longValue > 0 && !exporting.value) {
                        Icon(Icons.AutoMirrored.Filled.Send, "Senden")
                    }
                }
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Box(Modifier.fillMaxWidth().weight(1f).background(Color.Black), contentAlignment = Alignment.Center) {
                if (source.value == null) {
                    TextButton(onClick = { pickVideo.launch("video/*") }) { Text("Video auswählen") }
                } else {
                    // Uses the app's own play button instead of the built-in controller.
                    AndroidView(factory = { PlayerView(it).apply { this.player = player; useController = false } }, modifier = Modifier.fillMaxSize())
                    IconButton(
                        onClick = {
                            if (player.isPlaying) { player.pause(); musicPreviewPlayer.pause() }
                            else {
                                // Playing from outside the window [trimStart, trimEnd) first jumps
                                // to the trim start. Example: at 16000 with trim 5000–15000,
                                // playback restarts at 5000.
                                if (player.currentPosition < trimStartMs.longValue || player.currentPosition >= trimEndMs.longValue) player.seekTo(trimStartMs.longValue)
                                player.play()
                                musicClip.value?.let { clip ->
                                    musicPreviewPlayer.seekTo(clip.startOffsetMs + (player.currentPosition - trimStartMs.longValue).coerceAtLeast(0L))
                                    musicPreviewPlayer.play()
                                }
                            }
                        },
                        modifier = Modifier.size(64.dp).background(Color.Black.copy(alpha = 0.4f), androidx.compose.foundation.shape.CircleShape)
                    ) {
                        // The icon follows isPlaying from the polling loop, not the click, so it
                        // can lag by up to 100 ms.
                        Icon(if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow, "Abspielen", tint = Color.White, modifier = Modifier.size(40.dp))
                    }
                }
                // A dimmed layer over the preview shows export progress. onProgress values from 0
                // to 1 are shown as a percentage, for example 0.42 shows as 42 %.
                if (exporting.value) {
                    Column(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.7f)), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                        CircularProgressIndicator(color = Color.White)
                        Spacer(Modifier.height(12.dp))
                        Text("Video wird erstellt … ${(exportProgress.floatValue * 100).toInt()} %", color = Color.White)
                        LinearProgressIndicator(progress = { exportProgress.floatValue }, modifier = Modifier.width(200.dp).padding(top = 8.dp))
                    }
                }
            }
            Column(
                Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 8.dp).navigationBarsPadding()
            ) {
                // Read once per composition, so the trim bar and the Send button use the same
                // duration.
                val dur = videoDurationMs.longValue
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Schnitt", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    // Times are whole seconds with integer division. Example: trim 5000–20500
                    // shows 5 s to 20 s and a length of 15 s.
                    Text(
                        "${formatCallDuration((trimStartMs.longValue / 1000).toInt())} – ${formatCallDuration((trimEndMs.longValue / 1000).toInt())}" +
                            " (${(trimEndMs.longValue - trimStartMs.longValue) / 1000} s)",
                        fontSize = 12.sp
                    )
                }
                val primary = MaterialTheme.colorScheme.primary
                // onSizeChanged feeds the bar width to the trim handler, and pointerInput hands
                // all touch input on the bar to that handler.
                Canvas(
                    Modifier.fillMaxWidth().height(48.dp).padding(vertical = 6.dp)
                        .onSizeChanged { barWidthPx.floatValue = it.width.toFloat() }
                        .pointerInput(Unit) { trimHandler.invoke(this) }
                ) {
                    val w = size.width
                    val h = size.height
                    drawRoundRect(Color.Gray.copy(alpha = 0.4f), size = Size(w, h), cornerRadius = CornerRadius(8f))
                    if (dur > 0) {
                        // Maps times to pixels in proportion to the duration. Example: dur = 20000
                        // and w = 1000 put a start of 5000 at 250 px and an end of 15000 at 750
                        // px.
                        val s = trimStartMs.longValue.toFloat() / dur * w
                        val e = trimEndMs.longValue.toFloat() / dur * w
                        drawRoundRect(primary.copy(alpha = 0.35f), topLeft = Offset(s, 0f), size = Size(e - s, h), cornerRadius = CornerRadius(8f))
                        // Each handle is 12 px wide and centred on its edge of the window.
                        drawRect(primary, topLeft = Offset(s - 6f, 0f), size = Size(12f, h))
                        drawRect(primary, topLeft = Offset(e - 6f, 0f), size = Size(12f, h))
                        // The white playhead line uses the same mapping as the window edges, based
                        // on the last polled position.
                        val p = positionMs.longValue.toFloat() / dur * w
                        drawLine(Color.White, Offset(p, 0f), Offset(p, h), strokeWidth = 3f)
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { muteAudio.value = !muteAudio.value }) {
                        Icon(if (muteAudio.value) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp, if (muteAudio.value) "Ton an" else "Ton aus")
                    }
                    Text(if (muteAudio.value) "Originalton aus" else "Originalton an", modifier = Modifier.weight(1f))
                    // The output height defaults to 720 and is limited to these three choices.
                    listOf(480, 720, 1080).forEach { hgt ->
                        FilterChip(selected = targetHeight.intValue == hgt, onClick = { targetHeight.intValue = hgt }, label = { Text("${hgt}p") }, modifier = Modifier.padding(start = 4.dp))
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.MusicNote, null)
                    Spacer(Modifier.width(8.dp))
                    val clip = musicClip.value
                    // Only one music track at a time: adding is offered only when none is set, and
                    // removing clears it.
                    if (clip == null) {
                        TextButton(onClick = { pickMusic.launch("audio/*") }) { Text("Musik hinzufügen") }
                    } else {
                        Text(clip.title, modifier = Modifier.weight(1f), maxLines = 1)
                        IconButton(onClick = { musicClip.value = null }) { Icon(Icons.Default.Close, "Musik entfernen") }
                    }
                }
                if (musicClip.value != null) {
                    EditorSlider("Musik-Lautstärke", musicVolume.floatValue, 0f..1f) { musicVolume.floatValue = it }
                    val clip = musicClip.value!!
                    // The start slider appears only when the track is longer than the clip.
                    // Example: a 180000 ms track with a 20000 ms clip gives a range of 0..160000.
                    if (clip.totalDurationMs > clip.clipDurationMs) {
                        EditorSlider("Musik-Start", clip.startOffsetMs.toFloat(), 0f..(clip.totalDurationMs - clip.clipDurationMs).toFloat()) {
                            musicClip.value = clip.copy(startOffsetMs = it.toLong())
                        }
                    }
                }
                val adjust = colorAdjustments.value
                // Each slider copies the current state value, so changing one colour value keeps
                // the other two.
                EditorSlider("Helligkeit", adjust.brightness, -1f..1f) { colorAdjustments.value = colorAdjustments.value.copy(brightness = it) }
                EditorSlider("Kontrast", adjust.contrast, -1f..1f) { colorAdjustments.value = colorAdjustments.value.copy(contrast = it) }
                EditorSlider("Sättigung", adjust.saturation, -1f..1f) { colorAdjustments.value = colorAdjustments.value.copy(saturation = it) }
                ColorAdjustmentsResetButton(colorAdjustments)
                // Same enabling rule as the Send icon in the top bar, using the duration read for
                // this composition.
                Button(onClick = send, enabled = source.value != null && dur > 0 && !exporting.value, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                    Icon(Icons.AutoMirrored.Filled.Send, null)
                    Spacer(Modifier.width(8.dp))
                    Text("Senden")
                }
            }
        }
    }
}

/**
 * Shows a labelled slider across a fixed range and passes raw slider values to onChange.
 */
@Composable
private fun EditorSlider(label: String, value: Float, range: ClosedFloatingPointRange<Float>, onChange: (Float) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, fontSize = 12.sp, modifier = Modifier.width(110.dp))
        // The shown value is clamped only for display and the stored value is left as it is.
        // Example: a music start of 30000 with a range shrunk to 0..20000 shows at 20000 until the
        // slider is moved.
        Slider(value = value.coerceIn(range.start, range.endInclusive), onValueChange = onChange, valueRange = range, modifier = Modifier.weight(1f))
    }
}

/** Width and height of the video at [uri] (turned as shown); 0 when unknown. */
private fun videoSize(context: android.content.Context, uri: Uri): Pair<Int, Int> {
    val r = android.media.MediaMetadataRetriever()
    return try {
        // Any failure while reading metadata, including an unreadable source, returns 0 to 0
        // below. The retriever is released in every case.
        r.setDataSource(context, uri)
        val w = r.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
        val h = r.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
        val rot = r.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)?.toIntOrNull() ?: 0
        // A rotation of 90 or 270 swaps the sides. Example: 1920x1080 stored with a rotation of 90
        // returns 1080 to 1920.
        if (rot == 90 || rot == 270) h to w else w to h
    } catch (_: Exception) { 0 to 0 } finally { try { r.release() } catch (_: Exception) { } }
}

/** Length of the audio at [uri] in milliseconds; 0 when unknown. */
private fun audioDurationMs(context: android.content.Context, uri: Uri): Long {
    val r = android.media.MediaMetadataRetriever()
    return try {
        r.setDataSource(context, uri)
        // The duration metadata is a decimal string in milliseconds. A missing or non-numeric
        // value gives 0.
        r.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
    } catch (_: Exception) { 0L } finally { try { r.release() } catch (_: Exception) { } }
}
