package com.pellavio.app.ui

import android.media.AudioManager
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * Pausiert die Musik bei Fokusverlust und setzt den Track fort, sobald der Fokus
 * zurückkehrt, sofern er durch einen vorübergehenden Fokusverlust pausiert wurde.
 */
internal fun MainViewModel.onMusicAudioFocusChange(focusChange: Int) {
    viewModelScope.launch {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                if (_musicExoPlayer?.isPlaying == true) {
                    // Only a transient loss sets this flag, so only pauses it caused are resumed
                    // on AUDIOFOCUS_GAIN.
                    _musicPausedByFocusLoss = true
                    _musicExoPlayer?.pause()
                }
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                // A permanent loss clears the flag, so a later gain does not restart playback.
                _musicPausedByFocusLoss = false
                _musicExoPlayer?.pause()
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                if (_musicPausedByFocusLoss) {
                    _musicPausedByFocusLoss = false
                    _musicExoPlayer?.play()
                }
            }
        }
    }
}
