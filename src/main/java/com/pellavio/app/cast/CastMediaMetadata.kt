package com.pellavio.app.cast

/**
 * A small set of media details shown to Cast receiver displays: the track title,
 * the artist, and a cover-art URL when one is available.
 *
 * @param title The track title, or null when unknown.
 * @param artist The artist, or null when unknown.
 * @param coverUrl A URL for the cover art, or null when there is none.
 */
data class CastMediaMetadata(
    val title: String? = null,
    val artist: String? = null,
    val coverUrl: String? = null,
)
