package com.pellavio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.pellavio.app.data.network.UserMusicResponse
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.loadUserMusicLibrary
import kotlinx.coroutines.launch

private fun minSec(sec: Int) = "%d:%02d".format(sec / 60, sec % 60)

/**
 * Music for an image status: a track of the own library, of which the part between
 * [startSec] and [endSec] plays with the status; "Anhören" plays that part.
 */
@Composable
internal fun StatusMusicDialog(
    viewModel: MainViewModel,
    music: MutableState<UserMusicResponse?>,
    startSec: MutableIntState,
    endSec: MutableIntState,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val library by viewModel.userMusicByUrl.collectAsState()
    LaunchedEffect(Unit) { viewModel.loadUserMusicLibrary() }
    val chosen = music.value
    val previewPlayer = remember { mutableStateOf<ExoPlayer?>(null) }
    DisposableEffect(chosen?.musicUrl) {
        val player = chosen?.let {
            ExoPlayer.Builder(context).build().apply { setMediaItem(MediaItem.fromUri(viewModel.toAbsoluteUrl(it.musicUrl))); prepare() }
        }
        previewPlayer.value = player
        onDispose { player?.release() }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Musik") },
        text = {
            Column {
                if (chosen != null && (chosen.playTimeSec ?: 0) > 0) {
                    Text("${chosen.musicTitle ?: "Unbekannt"}: ${minSec(startSec.intValue)} – ${minSec(endSec.intValue)}")
                    StatusMusicTrimBar(chosen.playTimeSec!!, startSec, endSec)
                }
                if (library.isEmpty()) Text("Deine Musikbibliothek ist leer.")
                LazyColumn(Modifier.heightIn(max = 300.dp)) {
                    items(library.values.toList(), key = { it.musicUrl }) { track ->
                        ListItem(
                            headlineContent = { Text(track.musicTitle ?: "Unbekannt") },
                            supportingContent = { track.artist?.let { Text(it) } },
                            modifier = Modifier.clickable {
                                music.value = track
                                startSec.intValue = 0
                                endSec.intValue = track.playTimeSec ?: 0
                            },
                        )
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } },
        dismissButton = {
            if (chosen != null) TextButton(onClick = { scope.launch { imageStatusTabMusicPreview(previewPlayer, startSec, endSec) } }) { Text("Anhören") }
        },
    )
}

/** The track as a bar; its two handles mark the part that plays, at least one second long. */
@Composable
private fun StatusMusicTrimBar(durationSec: Int, startSec: MutableIntState, endSec: MutableIntState) {
    val barWidthPx = remember { mutableFloatStateOf(0f) }
    val dragging = remember { mutableStateOf(StatusMusicHandle.NONE) }
    val latestDur = rememberUpdatedState(durationSec)
    val latestStart = rememberUpdatedState(startSec.intValue)
    val latestEnd = rememberUpdatedState(endSec.intValue)
    val latestOnChange = rememberUpdatedState<(Int, Int) -> Unit> { s, e -> startSec.intValue = s; endSec.intValue = e }
    val handleTouchPx = with(LocalDensity.current) { 24.dp.toPx() }
    val handler = remember { StatusMusicTrimGestures(latestDur, latestStart, latestEnd, handleTouchPx, barWidthPx, dragging, latestOnChange) }
    val primary = MaterialTheme.colorScheme.primary
    Box(
        Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .onSizeChanged { barWidthPx.floatValue = it.width.toFloat() }
            .pointerInput(Unit, handler)
            .semantics { contentDescription = "Musik-Ausschnitt" }
            .drawBehind {
                val xS = startSec.intValue.toFloat() / durationSec * size.width
                val xE = endSec.intValue.toFloat() / durationSec * size.width
                drawRect(primary.copy(alpha = 0.4f), Offset(xS, 0f), androidx.compose.ui.geometry.Size(xE - xS, size.height))
                drawCircle(Color.White, 8.dp.toPx(), Offset(xS, size.height / 2))
                drawCircle(Color.White, 8.dp.toPx(), Offset(xE, size.height / 2))
            }
    )
}
