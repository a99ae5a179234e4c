package com.pellavio.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager

/**
 * Hält den Audio-Fokus für eine Medienwiedergabe (z. B. die Vorschau im Spark-Editor), damit
 * andere Player pausieren, und gibt ihn wieder ab. Ein zweites [requestFocus] ohne Abgabe
 * dazwischen fordert nicht erneut an.
 */
class AudioFocusManager(context: Context) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var request: AudioFocusRequest? = null

    /** true, wenn der Fokus gewährt wurde oder schon gehalten wird. */
    fun requestFocus(): Boolean {
        if (request != null) return true
        val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build()
            )
            .build()
        val granted = audioManager.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        if (granted) request = focusRequest
        return granted
    }

    fun abandonFocus() {
        request?.let { audioManager.abandonAudioFocusRequest(it) }
        request = null
    }
}
