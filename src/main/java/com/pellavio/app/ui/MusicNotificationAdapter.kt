/*
 * Gives the player notification its title, artist and large icon by reading the view model's
 * current state values at the moment each is asked for.
 */
package com.pellavio.app.ui

import android.app.PendingIntent
import android.graphics.Bitmap

import androidx.media3.common.Player
import androidx.media3.ui.PlayerNotificationManager

// Supplies the notification's title, artist and cover from the view model's music state.
class MusicNotificationAdapter(private val viewModel: MainViewModel) : PlayerNotificationManager.MediaDescriptionAdapter {
    override fun getCurrentContentTitle(p: Player): CharSequence = viewModel._musicTitle.value
    override fun getCurrentContentText(p: Player): CharSequence? = viewModel._musicArtist.value
    /**
     * Returns the current cover bitmap directly and never calls callback, so no asynchronous icon
     * load takes place.
     */
    override fun getCurrentLargeIcon(
        p: Player,
        callback: PlayerNotificationManager.BitmapCallback
    ): Bitmap? = viewModel._musicCoverBitmap.value
    override fun createCurrentContentIntent(p: Player): PendingIntent? = null
}
