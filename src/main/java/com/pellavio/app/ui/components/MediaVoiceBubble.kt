/*
 * Plays a voice message inline from a media list, using a player that only exists after the first
 * tap on the play button. The player lives in remembered Compose state: the button creates and
 * prepares it once, and its listener feeds the isPlaying state that picks the button icon. The
 * disposable effect releases the player. Taps on the rest of the bubble go to the caller's onClick
 * instead of playback.
 */
package com.pellavio.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.pellavio.app.ui.MainViewModel

/** Size of a [MediaVoiceBubble]: its button and text. */
enum class VoiceBubbleSize(val button: Int, val fontSize: Int) { SMALL(36, 12) }

/**
 * A voice message of a media list: the play button plays it here (again from the start after its
 * end), a tap on the bubble calls [onClick]. The player is released when the bubble leaves.
 */
@Composable
fun MediaVoiceBubble(voiceUrl: String, viewModel: MainViewModel, size: VoiceBubbleSize, onClick: () -> Unit) {
    val context = LocalContext.current
    // Stays null until the first tap, so a bubble that is never played builds no player.
    var player by remember { mutableStateOf<ExoPlayer?>(null) }
    var isPlaying by remember { mutableStateOf(false) }
    // Keyed on voiceUrl: when the URL changes or the bubble leaves composition, the old player is
    // released and cleared. The next tap then builds a fresh one for the current URL.
    DisposableEffect(voiceUrl) { onDispose { player?.release(); player = null } }
    Row(
        Modifier.padding(horizontal = 12.dp, vertical = 4.dp).clip(RoundedCornerShape(18.dp))
            .background(MaterialTheme.colorScheme.primaryContainer).clickable(onClick = onClick).padding(end = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = {
            val p = player ?: ExoPlayer.Builder(context).build().also { exo ->
                exo.addListener(object : Player.Listener {
                    override fun onIsPlayingChanged(playing: Boolean) { isPlaying = playing }
                    // At the end the position goes back to 0 and the player pauses, so the next
                    // tap on the button starts the message again from the beginning.
                    override fun onPlaybackStateChanged(state: Int) { if (state == Player.STATE_ENDED) { exo.seekTo(0); exo.pause() } }
                })
                exo.setMediaItem(MediaItem.fromUri(viewModel.toAbsoluteUrl(voiceUrl)))
                exo.prepare()
                player = exo
            }
            if (p.isPlaying) p.pause() else p.play()
        }, modifier = Modifier.size(size.button.dp)) {
            // The icon follows the listener-driven state rather than p.isPlaying, so it switches
            // when playback actually starts or stops.
            Icon(if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow, if (isPlaying) "Pause" else "Abspielen")
        }
        // The microphone icon is half the button size, 18 dp for SMALL's 36.
        Icon(Icons.Default.Mic, null, Modifier.size((size.button / 2).dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(6.dp))
        Text("Sprachnachricht", fontSize = size.fontSize.sp)
    }
}
