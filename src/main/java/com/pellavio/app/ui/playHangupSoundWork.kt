/*
 * Plays a 1.5-second NACK tone on the voice-call stream at volume 60, waits 2 seconds, then
 * releases the generator.
 */
package com.pellavio.app.ui

import android.media.AudioManager
import android.media.ToneGenerator
import timber.log.Timber

/** Hang-up tone. */
suspend fun playHangupSoundWork() {
                    try {
                        val tg = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 60)
                        // The finally releases the generator even if the delay is cancelled;
                        // construction failures are logged as warnings.
                        try {
                            tg.startTone(ToneGenerator.TONE_PROP_NACK, 1500)
                            kotlinx.coroutines.delay(2000)
                        } finally {
                            tg.release()
                        }
                    } catch (e: Exception) {
                        Timber.tag("LETHE_VIDEO").w("Hangup sound failed: $e")
                    }
}
