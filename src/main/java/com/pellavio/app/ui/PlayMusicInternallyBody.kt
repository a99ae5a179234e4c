/*
 * Loads the title, artist and cover for a music URL and publishes them to the view model's state.
 * It first looks up a stored metadata row. On a hit it reuses that row and takes the cover from
 * memory or from disk. On a miss it reads the tags and embedded art with MediaMetadataRetriever,
 * saves the cover to a file and stores a new row. Either path fills the in-memory title/artist and
 * cover caches, changes visible state only while the URL is still the current track, and then
 * refreshes the media session and notification.
 */
package com.pellavio.app.ui

import android.media.MediaMetadataRetriever

/** Reicht Titel/Cover aus dem Room-Cache dar, parst die Datei per MMR nur bei
 * echtem Cache-Miss. */
suspend fun MainViewModel.playMusicInternallyBody(url: String) {
        try {
            val cached = musicMetadataDao.getByUrl(url)
            if (cached != null) {
                val title = cached.title
                val artist = cached.artist
                // The in-memory cover cache is checked before decoding the file at coverPath, and
                // a decoded bitmap is added to it so later calls skip the disk read.
                var bitmap = _musicCoverCache[url]
                if (bitmap == null && cached.coverPath != null) {
                    bitmap = decodeSampledBitmapFromFile(cached.coverPath)
                    if (bitmap != null) _musicCoverCache.put(url, bitmap)
                }
                // If another track started meanwhile, this returns without writing state, the
                // title/artist cache or the media-session refresh.
                if (_currentMusicUrl.value != url) return
                _musicTitle.value = if (!title.isNullOrBlank()) title else musicFallbackTitle(url)
                if (!artist.isNullOrBlank()) _musicArtist.value = artist
                // Blank strings are stored as null, e.g. title "" and artist "X" are cached as
                // (null, "X").
                _musicTitleArtistCache.put(url, Pair(title?.takeIf { it.isNotBlank() }, artist?.takeIf { it.isNotBlank() }))
                if (bitmap != null) _musicCoverBitmap.value = bitmap
            } else {
                val mmr = MediaMetadataRetriever()
                // Lokalen MediaCache zuerst probieren – spart bei online
                // gestreamter Musik erneuten Netzwerk-Zugriff für die Metadaten-Extraktion.
                val cachedFile = mediaCache.getCachedPath(url, "misc")
                    ?: (if (_currentMusicChatId.isNotBlank()) mediaCache.getCachedPathForChat(url, _currentMusicChatId, "audio") else null)
                var extractedTitle: String? = null
                var extractedArtist: String? = null
                var extractedDuration: String? = null
                var embeddedArt: ByteArray? = null
                try {
                    // A locally cached file is read when one is found; otherwise the URL is made
                    // absolute and opened with an empty header map.
                    if (cachedFile != null) mmr.setDataSource(cachedFile) else mmr.setDataSource(toAbsoluteUrl(url), HashMap<String, String>())
                    extractedTitle = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
                    extractedArtist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                    extractedDuration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    embeddedArt = mmr.embeddedPicture
                } finally {
                    // Released in finally, so the retriever is freed even if reading throws; the
                    // exception then reaches the outer catch and no row is stored.
                    mmr.release()
                }
                // Checked once after extraction; the caches and the stored row are written even
                // when another track is now current.
                val stillCurrent = _currentMusicUrl.value == url
                if (stillCurrent) _musicTitle.value = if (!extractedTitle.isNullOrBlank()) extractedTitle else musicFallbackTitle(url)
                if (stillCurrent && !extractedArtist.isNullOrBlank()) _musicArtist.value = extractedArtist
                _musicTitleArtistCache.put(url, Pair(extractedTitle?.takeIf { it.isNotBlank() }, extractedArtist?.takeIf { it.isNotBlank() }))
                var persistedCoverPath: String? = null
                if (embeddedArt != null) {
                    val decoded = decodeSampledBitmap(embeddedArt)
                    if (decoded != null) {
                        if (stillCurrent) _musicCoverBitmap.value = decoded
                        _musicCoverCache.put(url, decoded)
                        val coverFile = java.io.File(context.cacheDir, "music_covers")
                        coverFile.mkdirs()
                        // The raw embedded bytes are written under url.hashCode(), so a repeated
                        // miss for the same URL overwrites the same file.
                        val cf = java.io.File(coverFile, "${url.hashCode()}.jpg")
                        try {
                            java.io.FileOutputStream(cf).use { it.write(embeddedArt) }
                            // If writing fails, this stays null and the row is stored without a
                            // cover path.
                            persistedCoverPath = cf.absolutePath
                        } catch (_: Exception) {}
                    }
                }
                // A missing or non-numeric duration becomes 0, e.g. "215000" gives 215000 and null
                // gives 0.
                val durationMs = extractedDuration?.toLongOrNull() ?: 0L
                musicMetadataDao.upsert(
                    com.pellavio.app.data.local.MusicMetadataEntity(
                        url = url, title = extractedTitle, artist = extractedArtist,
                        coverPath = persistedCoverPath, durationMs = durationMs,
                        cachedAt = System.currentTimeMillis()
                    )
                )
            }
            updateMediaSessionMetadata()
            _musicNotificationManager?.invalidate()
        } catch (_: Exception) {
            // Race-Schutz: nur Fallback-Titel schreiben, wenn wir noch der aktuelle Player sind
            if (_currentMusicUrl.value == url && _musicTitle.value == "Wird geladen…") {
                // The fallback replaces only the loading placeholder, so a title set before the
                // failure is kept.
                _musicTitle.value = musicFallbackTitle(url)
                updateMediaSessionMetadata()
                _musicNotificationManager?.invalidate()
            }
        }
}
