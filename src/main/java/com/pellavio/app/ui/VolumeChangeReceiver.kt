/*
 * A receiver bound to one MainViewModel reacts to volume-change broadcasts. It asks the view model
 * to recheck low call volume only while a call is calling, ringing or connected, and to recheck
 * low media volume for media changes. Other streams are ignored.
 */
package com.pellavio.app.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager

/**
 * Empfängt Lautstärke-Änderungen (VOLUME_CHANGED_ACTION) und aktualisiert
 * die Warnung für Anruf-Lautstärke (während eines Anrufs) bzw. Medien-Lautstärke.
 */
class VolumeChangeReceiver(private val viewModel: MainViewModel) : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != "android.media.VOLUME_CHANGED_ACTION") return
        // A missing extra gives -1, which matches no branch, so nothing happens.
        val streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1)
        when (streamType) {
            AudioManager.STREAM_VOICE_CALL -> {
                // Anruf-Lautstärke geändert
                if (viewModel._callState.value in setOf(
                        MainViewModel.CallState.CALLING,
                        MainViewModel.CallState.RINGING,
                        MainViewModel.CallState.CONNECTED
                    )
                ) {
                    viewModel.refreshCallVolumeTooLow()
                }
            }
            AudioManager.STREAM_MUSIC -> {
                // Medien-Lautstärke geändert
                viewModel.refreshMediaVolumeTooLow()
            }
        }
    }
}
