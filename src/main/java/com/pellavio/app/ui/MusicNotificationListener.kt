/*
 * Pauses the player whenever its notification is cancelled, whether or not the user dismissed it.
 */
package com.pellavio.app.ui

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerNotificationManager

class MusicNotificationListener(private val player: ExoPlayer) : PlayerNotificationManager.NotificationListener {
    override fun onNotificationCancelled(notifId: Int, dismissedByUser: Boolean) {
        player.pause()
    }
}
