/*
 * Switches audio routing and playback on proximity readings. A near reading routes output away
 * from the speaker and resumes playback it paused earlier; a far reading after a near one pauses
 * active playback, marks it paused by proximity and clears the view model's playing URL. Normal
 * routing comes back on far readings unless isXiaomiDevice is set or call audio is active.
 * hasBeenNear and pausedByProximity carry state between readings and are shared with the player
 * UI.
 */
package com.pellavio.app.ui.screens

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.media.AudioManager
import androidx.annotation.OptIn
import androidx.compose.runtime.MutableState
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import com.pellavio.app.ui.MainViewModel

@OptIn(UnstableApi::class)
class ProximityListener(
    private val proximitySensor: Sensor,
    private val viewModel: MainViewModel,
    private val isXiaomiDevice: Boolean,
    private val audioManager: AudioManager,
    private val exoPlayer: ExoPlayer,
    private val url: String,
    private val hasBeenNear: MutableState<Boolean>,
    private val pausedByProximity: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>,
) : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
        val distance = event.values[0]
        // Anything closer than half the sensor range counts as "near the ear".
        val threshold = proximitySensor.maximumRange / 2f
        // E.g. with a maximumRange of 5 the threshold is 2.5, so a reading of 0 counts as near and
        // 5 as far.
        if (distance < threshold) {
            hasBeenNear.value = true
            viewModel.setAudioProximityNear(true)
            if (!isXiaomiDevice) {
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                audioManager.isSpeakerphoneOn = false
                // Voice-communication usage with speech content matches the in-communication mode;
                // false leaves audio focus handling off.
                exoPlayer.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(C.USAGE_VOICE_COMMUNICATION)
                        .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                        .build(),
                    false
                )
            } else {
                audioManager.isSpeakerphoneOn = false
            }
            if (pausedByProximity.value) {
                pausedByProximity.value = false
                exoPlayer.play()
                isPlaying.value = true
                viewModel.requestPlayAudio(url)
            }
        } else {
            viewModel.setAudioProximityNear(false)
            // hasBeenNear stops a far reading made before the phone ever came near from pausing
            // playback.
            if (hasBeenNear.value && isPlaying.value) {
                exoPlayer.pause()
                isPlaying.value = false
                pausedByProximity.value = true
                viewModel.requestPlayAudio(null)
            }
            if (!isXiaomiDevice && !viewModel.isCallAudioActive()) {
                audioManager.mode = AudioManager.MODE_NORMAL
                exoPlayer.setAudioAttributes(AudioAttributes.DEFAULT, false)
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
}
