/*
 * Draws the bottom control bar of a creator's live broadcast screen and turns taps into camera and
 * session actions. All state lives in holders passed in by the caller; this code reads them during
 * composition, so the buttons recompose when they change, and writes them from click handlers.
 * Going live needs a camera and a stream key: it asks the view model to start a session, then
 * prepares the audio and video encoders and publishes to the stream URL. Stopping stops the camera
 * first, ends the session, and resets the local flags. Every click handler ends by calling
 * resetHideTimer with the shared job, scope and visibility holders.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pedro.library.rtmp.RtmpCamera2
import com.pellavio.app.R
import com.pellavio.app.data.network.LiveStreamKeyResponse
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.endStream
import com.pellavio.app.ui.startStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Holds no state of its own: each MutableState is owned and remembered by the caller, so values
 * survive across calls to invoke only because the caller keeps the same holders.
 */
internal class CreatorLiveStreamContent(
    private val scope: CoroutineScope,
    private val viewModel: MainViewModel,
    private val context: Context,
    private val cameraRef: MutableState<RtmpCamera2?>,
    private val isMuted: MutableState<Boolean>,
    private val hideControlsJob: MutableState<Job?>,
    private val showControls: MutableState<Boolean>,
    private val isStreaming: MutableState<Boolean>,
    private val streamKeyInfo: State<LiveStreamKeyResponse?>,
    private val config: LiveStreamConfig,
    private val hasPermissions: MutableState<Boolean>,
    private val statusMessage: MutableState<String>,
    private val isVideoPaused: MutableState<Boolean>,
    private val useFrontCamera: MutableState<Boolean>,
    private val zoomLevel: MutableFloatState,
    private val maxZoom: MutableFloatState,
    private val showZoomControls: MutableState<Boolean>,
) {
    /**
     * Must be called from composition. Reading isStreaming, isMuted, isVideoPaused and
     * streamKeyInfo here ties recomposition to those holders, so switching isStreaming swaps the
     * centre orb for the stop button.
     */
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedVisibilityScope
    ) {
        // ── Bottom controls
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // ── Control row: Mute | Orb (go live / stop) | Pause + flip camera ─────
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // LEFT: Mute
                IconButton(
                    onClick = {
                        isMuted.value = !isMuted.value
                        if (isMuted.value) {
                            // The flag is flipped before the branch, so the branch acts on the new
                            // value. With a null camera only the flag changes, and the icon still
                            // switches.
                            cameraRef.value?.disableAudio()
                        } else {
                            cameraRef.value?.enableAudio()
                        }
                        resetHideTimer(hideControlsJob, scope, showControls)
                    },
                    modifier = Modifier
                        .size(52.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.6f)),
                ) {
                    // Shows MicOff while muted and Mic otherwise, following the flag just toggled.
                    if (isMuted.value) Icon(Icons.Default.MicOff, contentDescription = stringResource(R.string.creator_live_mic_on_cd), tint = Color.White)
                    else Icon(Icons.Default.Mic, contentDescription = stringResource(R.string.creator_live_mic_off_cd), tint = Color.White)
                }

                // CENTER: Go Live orb, or a pulsing stop button while streaming
                if (!isStreaming.value) {
                    // Both permission and a loaded key are needed. This one value drives the orb
                    // colour and the enabled flag, so a missing key both greys the orb and blocks
                    // taps.
                    val orbReady = hasPermissions.value && streamKeyInfo.value != null
                    Box(
                        modifier = Modifier.size(80.dp).clip(CircleShape)
                            .background(Color.White.copy(alpha = 0.15f)),
                        contentAlignment = Alignment.Center
                    ) {
                        // Red when ready, dark grey when disabled.
                        val orbColor = if (orbReady) Color(0xFFE53935) else Color(0xFF555555)
                        // Returns silently, with no status change, if the camera or key is null at
                        // tap time. The "connecting" status is set before the coroutine starts, so
                        // it shows at once while the view model call is pending.
                        IconButton(
                            onClick = {
                                val cam = cameraRef.value ?: return@IconButton
                                val key = streamKeyInfo.value ?: return@IconButton
                                statusMessage.value = context.getString(R.string.creator_live_status_connecting)
                                scope.launch { viewModel.startStream { startResult ->
                                    if (startResult) {
                                        // The URL is the base URL and the key joined by one slash:
                                        // rtmpUrl "A" and streamKey "B" give "A/B". A trailing
                                        // slash on rtmpUrl would yield a double slash.
                                        val url = "${key.rtmpUrl}/${key.streamKey}"
                                        // Audio bitrate is 128 * 1024 = 131072 bps at a 44100 Hz
                                        // sample rate, with stereo taken from config. Both prepare
                                        // calls run before the check, so video is prepared even
                                        // when audio fails.
                                        val audioOk = cam.prepareAudio(128 * 1024, 44100, config.stereoMode)
                                        // Width, height and bitrate come from the quality preset.
                                        // Frame rate is 30 fps, keyframe interval 2 seconds and
                                        // rotation 90 degrees.
                                        val videoOk = cam.prepareVideo(config.qualityPreset.width, config.qualityPreset.height, 30, config.qualityPreset.videoBitrate, 2, 90)
                                        // Publishing starts only if both encoders are prepared.
                                        // Otherwise only the status text changes, and nothing in
                                        // this branch sets isStreaming.
                                        if (audioOk && videoOk) {
                                            cam.startStream(url)
                                        } else {
                                            statusMessage.value = context.getString(R.string.creator_live_status_prep_failed)
                                        }
                                    } else {
                                        // A false result from the view model means the server
                                        // session was not started, so the camera is never
                                        // prepared.
                                        statusMessage.value = context.getString(R.string.creator_live_status_server_error)
                                    }
                                } }
                                resetHideTimer(hideControlsJob, scope, showControls)
                            },
                            modifier = Modifier
                                .size(72.dp)
                                .clip(CircleShape)
                                .background(orbColor),
                            enabled = orbReady,
                            content = { Text("LIVE", color = Color.White, fontWeight = FontWeight.Bold) }
                        )
                    }
                } else {
                    // Stop button ends the session
                    val infiniteTransition = rememberInfiniteTransition(label = "stop_pulse")
                    // The scale runs from 1.0 to 1.1 in 600 ms, then reverses, so one full pulse
                    // takes 1200 ms. The transition exists only while this branch is composed, so
                    // it restarts each time streaming begins.
                    val stopScale by infiniteTransition.animateFloat(
                        initialValue = 1f, targetValue = 1.1f,
                        animationSpec = infiniteRepeatable(tween(600), RepeatMode.Reverse), label = "stop_scale"
                    )
                    // The camera stream is stopped before the session end is requested. The
                    // endStream callback is empty, so its result is ignored, and the flags and
                    // "ended" status are reset at once without waiting for the server.
                    IconButton(
                        onClick = {
                            cameraRef.value?.stopStream()
                            scope.launch { viewModel.endStream { } }
                            isStreaming.value = false
                            isVideoPaused.value = false
                            statusMessage.value = context.getString(R.string.creator_live_status_ended)
                            resetHideTimer(hideControlsJob, scope, showControls)
                        },
                        modifier = Modifier
                            .scale(stopScale)
                            .size(72.dp)
                            .clip(CircleShape)
                            .background(Color(0xFFE53935)),
                    ) {
                        // Fixed stop icon; the pulsing scale on the button is the only cue that
                        // the stream is live.
                        Icon(Icons.Default.Stop, contentDescription = stringResource(R.string.creator_live_stream_end_cd), tint = Color.White)
                    }
                }

                // RIGHT: pause/resume and flip camera
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // PAUSE / RESUME video button
                    if (isStreaming.value) {
                        // Shown only while streaming. Its handler just flips isVideoPaused and
                        // makes no camera call here, so any effect depends on code that observes
                        // that flag.
                        IconButton(
                            onClick = {
                                isVideoPaused.value = !isVideoPaused.value
                                resetHideTimer(hideControlsJob, scope, showControls)
                            },
                            modifier = Modifier
                                .size(44.dp)
                                .clip(CircleShape)
                                .background(
                                    if (isVideoPaused.value) Color(0xFFFFA726).copy(alpha = 0.8f)
                                    else Color.Black.copy(alpha = 0.6f)
                                ),
                        ) {
                            // PlayArrow with the resume description while paused, Pause otherwise.
                            // The orange background above marks the paused state.
                            if (isVideoPaused.value) Icon(Icons.Default.PlayArrow, contentDescription = stringResource(R.string.creator_live_video_resume_cd), tint = Color.White)
                            else Icon(Icons.Default.Pause, contentDescription = stringResource(R.string.creator_live_video_pause_cd), tint = Color.White)
                        }
                    }

                    // FLIP CAM
                    IconButton(
                        onClick = {
                            useFrontCamera.value = !useFrontCamera.value
                            cameraRef.value?.switchCamera()
                            // Reset zoom to 0.7 when switching cameras
                            zoomLevel.floatValue = 0.7f
                            cameraRef.value?.setZoom(0.7f)
                            cameraRef.value?.let { cam ->
                                maxZoom.floatValue = cam.getZoomRange().upper.toFloat().coerceAtLeast(1f)
                            }
                            showZoomControls.value = false
                            resetHideTimer(hideControlsJob, scope, showControls)
                        },
                        modifier = Modifier
                            .size(52.dp)
                            .clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.6f)),
                    ) {
                        // A tap toggles useFrontCamera, switches the camera and forces zoom to 0.7
                        // in both state and camera. It then sets maxZoom from the new camera's
                        // zoom range upper bound, clamped to at least 1: an upper bound of 0.5
                        // gives 1.0, and 8 gives 8.0. The zoom panel is hidden. With a null camera
                        // only the state holders change and maxZoom keeps its old value.
                        Icon(Icons.Default.Cameraswitch, contentDescription = stringResource(R.string.creator_live_switch_camera_cd), tint = Color.White)
                    }
                }
            }
            // Hint text
            if (!isStreaming.value && streamKeyInfo.value == null) {
                // Shown only before going live while the key is still null, the same case that
                // keeps orbReady false, so the hint explains the disabled orb. The 12 dp spacer
                // separates it from the control row.
                Spacer(Modifier.height(12.dp))
                // Drawn at half opacity and 12 sp, so it reads as secondary to the controls.
                Text(
                    stringResource(R.string.creator_live_stream_key_loading),
                    color = Color.White.copy(alpha = 0.5f),
                    fontSize = 12.sp
                )
            }
        }
    }
}
