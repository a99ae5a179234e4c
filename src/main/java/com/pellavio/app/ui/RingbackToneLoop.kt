/*
 * Plays a two-second ringback tone every four seconds on the voice-call stream at volume 80 until
 * the coroutine ends.
 */
package com.pellavio.app.ui

import android.media.AudioManager
import android.media.ToneGenerator
import kotlinx.coroutines.delay
import timber.log.Timber

internal suspend fun ringbackToneLoop(model: MainViewModel) {
    try {
        model.ringbackToneGenerator = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80)
        while (true) {
            model.ringbackToneGenerator?.startTone(ToneGenerator.TONE_SUP_RINGTONE, 2000)
            // The four-second period leaves a two-second pause after each tone.
            delay(4000)
        }
    } catch (e: Exception) {
        Timber.tag("LETHE_VIDEO").w("Ringback tone failed: $e")
    }
}
