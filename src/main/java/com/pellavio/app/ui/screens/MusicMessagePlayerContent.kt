/*
 * Renders one chat music message as a Compose card. The card shows cover art that toggles
 * playback, the title, artist and send time, favorite and playlist buttons, and a row with
 * previous and next buttons around a tappable, draggable waveform seek bar, plus corner buttons to
 * detach the message and to open the stream externally. All state arrives through constructor
 * values and State holders that are read during composition. Each user action goes either to the
 * cast discovery manager, when isActivelyCasting is true, or to the view model's local playback.
 * The only writes back are the two dialog flags and the onDetach callback.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Eject
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.MediaPlayerLauncher
import com.pellavio.app.data.local.WaveformData
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.loadUserPlaylists
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Holds a snapshot of one message's playback and cast state plus the callbacks it needs. Nothing
 * here is remembered across recompositions, so the plain Boolean, Long and Float values only
 * change when the caller builds a new instance. The State and MutableState fields are read live
 * during composition.
 */
class MusicMessagePlayerContent(
    private val isActivelyCasting: Boolean,
    private val castIsPlaying: State<Boolean>,
    private val castAvailable: State<Boolean>,
    private val waveformData: MutableState<WaveformData?>,
    private val isPlaying: Boolean,
    private val isActive: Boolean,
    private val currentMs: Long,
    private val effectiveCurrentMs: Long,
    private val effectiveTotalMs: Long,
    private val isPrepared: Boolean,
    private val effectiveProgress: Float,
    private val viewModel: MainViewModel,
    private val context: Context,
    private val musicUrl: String,
    private val title: String,
    private val artist: String,
    private val sentAt: String,
    private val coverBitmap: Bitmap?,
    private val accentColor: Color,
    private val pinkColor: Color,
    private val isFavorite: Boolean,
    private val prevMusicUrl: String?,
    private val nextMusicUrl: String?,
    private val allChatMusicUrls: List<String>,
    private val isSelectionMode: Boolean,
    private val showMediaPlayerInstallDialog: MutableState<Boolean>,
    private val showPlaylistDialog: MutableState<Boolean>,
    private val onDetach: () -> Unit
) {

    /**
     * This is a member extension on ColumnScope, so it can only be called where both an instance
     * of this class and a ColumnScope receiver are in scope. It stacks the card Column and the
     * corner overlays in one Box.
     */
    @Composable
    fun ColumnScope.MusicMessagePlayerContent() {
        // Falls back to 60 bars when no waveform is loaded. Reading waveformData.value here makes
        // this composition recompose when a waveform arrives.
        val segCount = waveformData.value?.segmentCount ?: 60
        // Holds the whole WaveformData or null, not the raw array. It is also a pointerInput key
        // below, so a new waveform restarts gesture handling.
        val amplitudes = waveformData.value

        // The gradient, eject and open buttons are declared after the Column inside this Box, so
        // they draw on top of it and align to its corners.
        Box(
            contentAlignment = Alignment.TopStart
        ) {
        Column(
            modifier = Modifier.padding(start = 10.dp, top = 10.dp, end = 10.dp, bottom = 2.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // ── Top row: album art + metadata + action buttons ───────────
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The 64dp cover tile doubles as the play/pause button for this message.
                Box(
                    modifier = Modifier
                        .size(64.dp).clip(RoundedCornerShape(8.dp))
                        .background(Color(0xFF2A2A4A))
                        .clickable {
                            // In selection mode taps do nothing, so the card can be picked without
                            // starting or stopping audio.
                            if (isSelectionMode) return@clickable
                            // While casting, the toggle goes to the remote device. Otherwise the
                            // view model receives this URL together with the full list of chat
                            // music URLs.
                            if (isActivelyCasting) viewModel.castDiscoveryManager.castPlayPause()
                            else viewModel.toggleMusicPlayback(musicUrl, allChatMusicUrls)
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // The smart cast to non-null works because coverBitmap is a private val.
                    if (coverBitmap != null)
                        Image(bitmap = coverBitmap.asImageBitmap(), contentDescription = null,
                            modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    else
                        Icon(Icons.Default.MusicNote, null, modifier = Modifier.size(30.dp), tint = accentColor)
                    // Overlay
                    when {
                        // Branch order matters: the cast overlay wins even if isPlaying is true.
                        // When playing locally and not casting, no branch matches and the cover
                        // stays unveiled.
                        isActivelyCasting -> Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)), Alignment.Center) {
                            Icon(if (castIsPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                                if (castIsPlaying.value) "Cast pausieren" else "Cast abspielen",
                                Modifier.size(28.dp), tint = Color(0xFF4FC3F7))
                            Icon(Icons.Default.Cast, null, Modifier.size(14.dp).align(Alignment.BottomEnd).padding(2.dp),
                                tint = Color(0xFF4FC3F7).copy(alpha = 0.85f))
                        }
                        // The darker play veil shows whenever the message is neither cast nor
                        // playing locally, including messages that are not the active track.
                        !isPlaying -> Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)), Alignment.Center) {
                            Icon(Icons.Default.PlayArrow, "Abspielen", Modifier.size(32.dp), tint = Color.White)
                        }
                    }
                }

                Spacer(Modifier.width(10.dp))

                // weight(1f) gives the text column the leftover width, so the action buttons keep
                // their size and long titles ellipsize.
                Column(Modifier.weight(1f)) {
                    Text(title, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Spacer(Modifier.height(3.dp))
                    // Cast badge
                    if (isActivelyCasting) {
                        // The badge appears only while casting, and its label follows
                        // castIsPlaying live.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.Cast, null, Modifier.size(11.dp), tint = Color(0xFF4FC3F7))
                            Spacer(Modifier.width(3.dp))
                            Text(if (castIsPlaying.value) "Wird gestreamt" else "Gestreamt · Pause",
                                color = Color(0xFF4FC3F7), fontSize = 10.sp, maxLines = 1)
                        }
                        Spacer(Modifier.height(2.dp))
                    }
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                        // Weighting the artist text lets the send time keep its full width while
                        // the artist ellipsizes.
                        Text(artist, color = Color.White.copy(alpha = 0.55f), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                        // A blank sentAt drops both the time text and its spacer.
                        if (sentAt.isNotBlank()) {
                            Spacer(Modifier.width(4.dp))
                            Text(sentAt, color = Color.White.copy(alpha = 0.4f), fontSize = 10.sp)
                        }
                    }
                }

                // ── Action buttons – favorite and playlist ──────────
                if (!isSelectionMode) {
                    // Hidden in selection mode. It gets 20dp of top padding whenever castAvailable
                    // is true and none otherwise. The favorite click sends the duration in whole
                    // seconds, or null when that rounds to zero; for example 999 ms gives 0 and is
                    // sent as null, while 125999 ms gives 125.
                    Column(
                        modifier = Modifier
                            .align(Alignment.Top)
                            .padding(top = if (castAvailable.value) 20.dp else 0.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        // Favorite
                        IconButton(
                            onClick = {
                                viewModel.toggleMusicFavorite(
                                    musicUrl = musicUrl, title = title, artist = artist,
                                    durationSec = (effectiveTotalMs / 1000L).toInt().takeIf { it > 0 }
                                )
                            },
                            modifier = Modifier.size(30.dp)
                        ) {
                            // The filled heart depends only on the isFavorite value passed in, so
                            // it flips only after the caller supplies a new instance.
                            if (isFavorite) {
                                Icon(Icons.Default.Favorite, "Aus Favoriten entfernen",
                                    modifier = Modifier.size(18.dp), tint = pinkColor)
                            } else {
                                Icon(Icons.Default.FavoriteBorder, "Favorit",
                                    modifier = Modifier.size(18.dp), tint = Color.White.copy(alpha = 0.6f))
                            }
                        }
                        // List / Playlist
                        IconButton(
                            onClick = { viewModel.loadUserPlaylists(); showPlaylistDialog.value = true },
                            modifier = Modifier.size(30.dp)
                        ) {
                            // The click above asks the view model to load playlists first and then
                            // sets showPlaylistDialog to true.
                            Icon(Icons.Default.QueueMusic, "Zu Playlist hinzufügen",
                                modifier = Modifier.size(18.dp), tint = accentColor)
                        }
                    }
                }
            }

            Spacer(Modifier.height(10.dp))

            // ── Bottom row: prev + waveform + next ───────────────
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The click tries three cases in order: step back in the cast queue while casting;
                // otherwise skip to the previous track if prevMusicUrl exists; otherwise restart
                // from 0 if this message is active and past 3000 ms. The enabled flag mirrors the
                // second and third cases. For example, locally at 3500 ms with no previous track
                // the button restarts the song, but at 2000 ms it is disabled. While casting it is
                // enabled only when prevMusicUrl exists.
                IconButton(
                    onClick = {
                        if (isActivelyCasting) {
                            viewModel.castDiscoveryManager.castQueuePrev()
                        } else if (prevMusicUrl != null) {
                            viewModel.skipToPrevMusic()
                        } else if (isActive && currentMs > 3000) {
                            viewModel.seekTo(0f)
                        }
                    },
                    modifier = Modifier.size(28.dp),
                    enabled = prevMusicUrl != null || (!isActivelyCasting && isActive && currentMs > 3000)
                ) {
                    // The description switches to the restart label exactly when only the restart
                    // case enables the button. The tint checks prevMusicUrl alone, so in that case
                    // the icon stays at 0.25 alpha.
                    Icon(
                        imageVector = Icons.Default.SkipPrevious,
                        contentDescription = if (prevMusicUrl == null && !isActivelyCasting && isActive && currentMs > 3000) "Lied neu starten" else "Vorheriger Song",
                        modifier = Modifier.size(20.dp),
                        tint = if (prevMusicUrl != null) Color.White.copy(alpha = 0.85f) else Color.White.copy(alpha = 0.25f)
                    )
                }
                // Elapsed time shows effectiveCurrentMs, while the restart check above uses
                // currentMs.
                Text(formatMs(effectiveCurrentMs), color = Color.White.copy(alpha = 0.55f), fontSize = 10.sp, modifier = Modifier.padding(horizontal = 2.dp))
                Spacer(Modifier.width(4.dp))

                // ── Waveform / Seek bar – draggable ──────────────────
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                        .pointerInput(isPrepared, isActivelyCasting, amplitudes, effectiveTotalMs) {
                            // Evaluated each time the pointerInput block starts. Because
                            // isPrepared, isActivelyCasting, amplitudes and effectiveTotalMs are
                            // its keys, a change to any of them restarts the block and recomputes
                            // this. When seeking is not possible, no detectors are installed at
                            // all.
                            val canSeek = isActivelyCasting || (isPrepared && effectiveTotalMs > 0)
                            if (!canSeek) return@pointerInput
                            // coroutineScope runs the tap and drag detectors as two concurrent
                            // coroutines on the same pointer stream, and suspends until both
                            // finish.
                            coroutineScope {
                                launch {
                                    // A tap maps its x position to a 0..1 fraction of the bar
                                    // width. For example, x = 150 on a 300 px bar gives 0.5. A
                                    // cast seek then gets 0.5 × 200000 = 100000 ms, while local
                                    // playback gets the fraction itself.
                                    detectTapGestures { offset ->
                                        val frac = (offset.x / size.width).coerceIn(0f, 1f)
                                        if (isActivelyCasting) {
                                            viewModel.castDiscoveryManager.castSeek((frac * effectiveTotalMs).toLong())
                                        } else if (isPrepared) {
                                            viewModel.seekTo(frac)
                                        }
                                    }
                                }
                                launch {
                                    // A drag seeks only once, on release, to the last x position
                                    // reported. The bar's fill keeps following effectiveProgress,
                                    // not the finger, while dragging.
                                    var lastX = 0f
                                    // onDrag consumes each pointer change, marking it handled for
                                    // other pointer handlers.
                                    detectDragGestures(
                                        onDragStart = { offset ->
                                            lastX = offset.x
                                        },
                                        onDrag = { change, _ ->
                                            change.consume()
                                            lastX = change.position.x
                                        },
                                        onDragEnd = {
                                            val frac = (lastX / size.width).coerceIn(0f, 1f)
                                            if (isActivelyCasting) {
                                                viewModel.castDiscoveryManager.castSeek((frac * effectiveTotalMs).toLong())
                                            } else if (isPrepared) {
                                                viewModel.seekTo(frac)
                                            }
                                        }
                                    )
                                }
                            }
                        }
                ) {
                    // Draws segCount rounded bars centered vertically, colored by position and by
                    // playback progress.
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        val w = size.width
                        val h = size.height
                        val barGap = 2.dp.toPx()
                        // The width left after the gaps is split evenly and never drops below 1
                        // px. For example, with w = 300 px, 4 px gaps and 60 bars: (300 − 236) /
                        // 60 ≈ 1.07 px.
                        val barWidth = ((w - barGap * (segCount - 1)) / segCount).coerceAtLeast(1f)
                        val centerY = h / 2f
                        // For example, a progress of 0.5 with 60 bars fills 30 bars. The clamp
                        // keeps any progress above 1 at all bars and any negative progress at
                        // none.
                        val filledSegments = (effectiveProgress * segCount).toInt().coerceIn(0, segCount)

                        for (i in 0 until segCount) {
                            // Flat default height when no waveform has been loaded
                            val amp = if (amplitudes != null) amplitudes.amplitudes[i] else 0.3f
                            // Amplitude is clamped to 0.05..1 of the height, with a 4 px floor.
                            // With h = 96 px, the default 0.3 gives 28.8 px and an amplitude of
                            // 0.01 gives 4.8 px.
                            val barHeight = (amp.coerceIn(0.05f, 1f) * h).coerceAtLeast(4f)
                            val x = i * (barWidth + barGap)
                            val y = centerY - barHeight / 2f

                            // t runs from 0 at the first bar to 1 at the last. max(…, 1) avoids
                            // dividing by zero when there is a single bar. The color blends pink
                            // to accent over the first half and back to pink over the second. For
                            // example, bar 15 of 60 gives t ≈ 0.254 and a blend weight of ≈ 0.51.
                            val t = i.toFloat() / Math.max(segCount - 1, 1)
                            val playedColor = if (t < 0.5f)
                                lerp(pinkColor, accentColor, t * 2f)
                            else
                                lerp(accentColor, pinkColor, (t - 0.5f) * 2f)

                            // Unplayed bars keep the same hue at 0.28 alpha, so progress reads as
                            // a brightness change along the gradient.
                            val barColor = if (i < filledSegments) playedColor
                                            else playedColor.copy(alpha = 0.28f)

                            // A corner radius of half the bar width gives each bar fully rounded
                            // ends.
                            drawRoundRect(
                                color = barColor,
                                topLeft = Offset(x, y),
                                size = Size(barWidth, barHeight),
                                cornerRadius = CornerRadius(barWidth / 2f)
                            )
                        }
                    }
                }

                Spacer(Modifier.width(4.dp))
                // Shows the total duration with the same m:ss formatting as the elapsed time.
                Text(formatMs(effectiveTotalMs), color = Color.White.copy(alpha = 0.55f), fontSize = 10.sp, modifier = Modifier.padding(horizontal = 2.dp))

                // ── Next-song button ──────────────────────────────────
                IconButton(
                    onClick = {
                        if (isActivelyCasting)
                            viewModel.castDiscoveryManager.castQueueNext()
                        else
                            viewModel.skipToNextMusic()
                    },
                    modifier = Modifier.size(28.dp),
                    enabled = nextMusicUrl != null
                ) {
                    // The button is enabled only when nextMusicUrl exists, even while casting,
                    // where the click goes to the cast queue instead of skipToNextMusic. The tint
                    // follows the same check.
                    Icon(
                        imageVector = Icons.Default.SkipNext,
                        contentDescription = "Nächster Song",
                        modifier = Modifier.size(20.dp),
                        tint = if (nextMusicUrl != null) Color.White.copy(alpha = 0.85f) else Color.White.copy(alpha = 0.25f)
                    )
                }

            }
        }

        // ── Accent gradient at bottom-left corner ─────────────
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .width(72.dp)
                .height(38.dp)
                .background(
                    Brush.linearGradient(
                        colors = listOf(
                            accentColor.copy(alpha = 0.22f),
                            Color.Transparent
                        ),
                        start = Offset(0f, 0f),
                        end = Offset(220f, 0f)
                    )
                )
        )

        // ── Detach (eject) button top-left ─────────────────
        if (!isSelectionMode) {
            // Calls onDetach directly and, like the favorite and playlist buttons, is hidden in
            // selection mode.
            IconButton(
                onClick = onDetach,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .size(32.dp)
                    .padding(4.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.Eject,
                    contentDescription = "Nachricht lösen",
                    modifier = Modifier.size(20.dp),
                    tint = Color.White.copy(alpha = 0.85f)
                )
            }
        }

        // ── Open-in-app button (top-right) ─────────────────────
        IconButton(
            onClick = { openCastStream(context, viewModel, musicUrl, showMediaPlayerInstallDialog) },
            modifier = Modifier
                .align(Alignment.TopEnd)
                .size(32.dp)
                .padding(4.dp)
        ) {
            // This button stays visible in selection mode. Only its icon, label and tint change
            // while casting; the click always goes through openCastStream.
            Icon(
                imageVector = if (isActivelyCasting) Icons.Default.Cast else Icons.Default.OpenInNew,
                contentDescription = if (isActivelyCasting) "In App öffnen (Cast aktiv)" else "In App öffnen",
                modifier = Modifier.size(20.dp),
                tint = if (isActivelyCasting) Color(0xFF4FC3F7) else Color.White.copy(alpha = 0.7f)
            )
        }
        }
    }

    /** Milliseconds as m:ss, e.g. 125999 ms gives "2:05". */
    private fun formatMs(ms: Long): String {
        // Negative input clamps to zero and integer division drops the leftover milliseconds.
        // Minutes never roll over into hours, so 3725000 ms gives "62:05".
        val totalSec = ms.coerceAtLeast(0L) / 1000
        return String.format("%d:%02d", totalSec / 60, totalSec % 60)
    }

    /**
     * The parameters shadow the class fields of the same names, and the call site passes those
     * same fields.
     */
    private fun openCastStream(
        context: Context,
        viewModel: MainViewModel,
        musicUrl: String,
        showMediaPlayerInstallDialog: MutableState<Boolean>
    ) {
        // The view model turns the message URL into the stream URL handed to the external player.
        val castUrl = viewModel.toCastUrl(musicUrl)
        // The launcher reports whether a player could be opened.
        val opened = MediaPlayerLauncher.openWithStreamUrl(context, castUrl)
        // When no player opened, raising this flag lets the caller show the install prompt.
        if (!opened) showMediaPlayerInstallDialog.value = true
    }
}
