package com.pellavio.app.ui

import androidx.media3.common.MediaMetadata

/**
 * Pushes current (possibly edited) track metadata to the MediaSession
 * notification and to any active Cast session so the system player shows
 * the latest values.
 */
internal fun MainViewModel.updateMediaSessionMetadata() {
    val mmBuilder = MediaMetadata.Builder()
        .setTitle(_musicTitle.value)
        .setArtist(_musicArtist.value)
    _musicCoverBitmap.value?.let { bmp ->
        val stream = java.io.ByteArrayOutputStream()
        // Artwork is passed as JPEG bytes at quality 90 and is re-encoded on every call.
        bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, stream)
        mmBuilder.setArtworkData(stream.toByteArray(), MediaMetadata.PICTURE_TYPE_FRONT_COVER)
    }
    val updatedMetadata = mmBuilder.build()

    // The metadata loaders call this from background threads, while the player may only be used
    // on its own thread. With no player or no current item, only Cast is updated.
    val player = _musicExoPlayer
    if (player != null) android.os.Handler(player.applicationLooper).post {
        val updatedItem = player.currentMediaItem
            ?.buildUpon()
            ?.setMediaMetadata(updatedMetadata)
            ?.build()
        if (updatedItem != null) {
            player.replaceMediaItem(player.currentMediaItemIndex, updatedItem)
        }
    }

    if (castDiscoveryManager.isCasting.value) {
        val url = _currentMusicUrl.value ?: return
        // Cast reloads only when it already plays this same URL, so editing metadata never
        // switches the Cast track.
        if (castDiscoveryManager.castCurrentUrl.value == url) {
            val castMeta = buildCurrentMusicCastMetadata()
            castDiscoveryManager.loadUrlOnCast(url, castMeta)
        }
    }
}
