package com.pellavio.app.ui

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import com.pellavio.app.data.local.MusicMetadataEntity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * ExoPlayer-Listener des Musik-Players. Hält Wiedergabezustand und UI-State für
 * den Player-Screen aktuell und ermittelt Titel/Interpret/Cover (Room → Datei-Scan →
 * Fallback-Titel). Bezieht sich nach außen nur auf den
 * MutableStateFlow- bzw. Player-Zustand der Hauptklasse und die gemeinsame
 * Musik-Infrastruktur ([MainViewModel.decodeSampledBitmapFromFile],
 * [MainViewModel.decodeSampledBitmap], [MainViewModel.musicFallbackTitle],
 * [MainViewModel.updateMediaSessionMetadata], [MainViewModel.abandonMusicAudioFocus],
 * [MainViewModel.persistMusicMetadata]).
 */
internal class MusicPlayerListener(
    private val viewModel: MainViewModel
) : Player.Listener {

    override fun onPlaybackStateChanged(playbackState: Int) {
        val p = viewModel._musicExoPlayer ?: return
        if (playbackState == Player.STATE_READY) {
            // Ab READY ist die Dauer (Metadaten) verfügbar
            val dur = p.duration
            // Only positive durations are stored. An unknown duration leaves the previous total in
            // place.
            if (dur > 0) viewModel._musicTotalMs.value = dur
            viewModel._musicIsPrepared.value = true
        }
        if (playbackState == Player.STATE_ENDED) {
            viewModel._musicIsPlaying.value = false
            viewModel._musicProgress.value = 0f
            viewModel._musicCurrentMs.value = 0L
            // Rewinding after the end lets the next play start from the beginning, matching the
            // progress reset above.
            p.seekTo(0)
            viewModel.abandonMusicAudioFocus()
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        viewModel._musicIsPlaying.value = isPlaying
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        // A local play/pause of the Listen Together track is the session's: the partner follows it.
        val chatId = viewModel._listenTogetherChatId.value ?: return
        if (!viewModel._listenTogetherActive.value || playWhenReady == viewModel._listenTogetherIsPlaying.value ||
            viewModel._currentMusicUrl.value != viewModel._listenTogetherTrack.value?.url) return
        viewModel._listenTogetherIsPlaying.value = playWhenReady
        viewModel.webSocketManager.sendMessage("listen_together_state", chatId, mapOf("is_playing" to playWhenReady, "position_ms" to viewModel._musicExoPlayer?.currentPosition))
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // A null or blank media ID leaves the current track state untouched.
        val url = mediaItem?.mediaId?.takeIf { it.isNotBlank() } ?: return
        // A transition to the URL already shown keeps the loaded title and cover, and the running
        // load job.
        if (url == viewModel._currentMusicUrl.value) return
        // Laufende Metadaten-Ladetasks des alten Titels abbrechen (Race-Condition vermeiden)
        viewModel._metadataJob?.cancel(); viewModel._metadataJob = null
        viewModel._currentMusicUrl.value = url
        // Neuer Titel → Ladezustand zurücksetzen, bis der neue Titel bereit ist.
        viewModel._musicIsPrepared.value = false
        viewModel._musicTotalMs.value = 0L
        viewModel._musicProgress.value = 0f
        viewModel._musicCurrentMs.value = 0L
        // Cover sofort aus dem Speicher-Cache anzeigen
        val cachedCover = viewModel._musicCoverCache.get(url)
        viewModel._musicCoverBitmap.value = cachedCover
        // Platzhaltertitel, bis die Metadaten unten geladen sind.
        // Ist ein Cover gecacht, direkt "Musik".
        viewModel._musicTitle.value  = if (cachedCover != null) "Musik" else "Wird geladen…"
        viewModel._musicArtist.value = ""
        viewModel._metadataJob = viewModel.viewModelScope.launch(Dispatchers.IO) {
            try {
                val meta = viewModel.musicMetadataDao.getByUrl(url)
                when {
                    meta != null -> {
                        // Cover aus dem gespeicherten Dateipfad wiederherstellen
                        var cover: Bitmap? = viewModel._musicCoverCache.get(url)
                        val coverPath = meta.coverPath
                        if (cover == null && coverPath != null) {
                            cover = viewModel.decodeSampledBitmapFromFile(coverPath)
                            if (cover != null) viewModel._musicCoverCache.put(url, cover)
                        }
                        if (viewModel._currentMusicUrl.value != url) return@launch
                        viewModel._musicTitle.value  = meta.title.takeIf { !it.isNullOrBlank() } ?: viewModel.musicFallbackTitle(url)
                        if (!meta.artist.isNullOrBlank()) viewModel._musicArtist.value = meta.artist
                        if (cover != null) viewModel._musicCoverBitmap.value = cover
                        viewModel.updateMediaSessionMetadata()
                    }
                    else -> {
                        // Metadaten slow path: aus Datei lesen (Cover + Tags)
                        val mmr = MediaMetadataRetriever()
                        // The lookup tries the general media cache first, then the chat's audio
                        // cache when a chat ID is set. With neither, the retriever streams from
                        // the absolute URL with no extra headers.
                        val filePath = viewModel.mediaCache.getCachedPath(url, "misc")
                            ?: if (viewModel._currentMusicChatId.isNotBlank()) viewModel.mediaCache.getCachedPathForChat(url, viewModel._currentMusicChatId, "audio") else null
                        val title: String?; val artist: String?; val durMs: String?; val coverData: ByteArray?
                        try {
                            // A setDataSource failure jumps to the outer catch, and finally still
                            // releases the retriever.
                            if (filePath != null) mmr.setDataSource(filePath)
                            else mmr.setDataSource(viewModel.toAbsoluteUrl(url), HashMap())
                            title    = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
                            artist   = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                            durMs    = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                            coverData = mmr.embeddedPicture
                        } finally { mmr.release() }
                        val stillCurrent = viewModel._currentMusicUrl.value == url
                        // Fallback-Titel nur, wenn kein Tag vorhanden ist
                        if (stillCurrent) viewModel._musicTitle.value = title.takeIf { !it.isNullOrBlank() } ?: viewModel.musicFallbackTitle(url)
                        if (stillCurrent && !artist.isNullOrBlank()) viewModel._musicArtist.value = artist

                        // Tags ohne Cover cachen
                        viewModel._musicTitleArtistCache.put(url, Pair(title.takeIf { !it.isNullOrBlank() }, artist.takeIf { !it.isNullOrBlank() }))

                        var coverPath: String? = null
                        if (coverData != null) {
                            val bitmap = viewModel.decodeSampledBitmap(coverData)
                            if (bitmap != null) {
                                if (stillCurrent) viewModel._musicCoverBitmap.value = bitmap
                                viewModel._musicCoverCache.put(url, bitmap)
                                // Cover in Cache-Verzeichnis speichern (bleibt auch nach App-Neustart erhalten)
                                val coverDir = File(viewModel.context.cacheDir, "music_covers").also { it.mkdirs() }
                                // The same URL always yields the same file name, so a later write
                                // overwrites the earlier file.
                                val coverFile = File(coverDir, "${url.hashCode()}.jpg")
                                try {
                                    coverFile.outputStream().use { it.write(coverData) }
                                    coverPath = coverFile.absolutePath
                                } catch (_: Exception) {}
                            }
                        }
                        // A missing or non-numeric duration becomes 0. For example, "185400" ms is
                        // persisted as 185 s, and anything under 1000 ms as null.
                        val durationMs = durMs?.toLongOrNull() ?: 0L
                        // In Room speichern → nächstes Laden ist sofort (kein slow path)
                        viewModel.musicMetadataDao.upsert(MusicMetadataEntity(url, title, artist, coverPath, durationMs, System.currentTimeMillis()))
                        // Metadaten inkl. Dauer (Sekunden) persistieren
                        viewModel.persistMusicMetadata(url, title, artist, (durationMs / 1000).toInt().takeIf { it > 0 })
                        viewModel.updateMediaSessionMetadata()
                    }
                }
                // Benachrichtigung neu zeichnen
                viewModel._musicNotificationManager?.invalidate()
            } catch (e: Exception) {
                // Nur reagieren, wenn dieser Titel für diesen Task noch aktuell ist
                val stillSameItem = viewModel._currentMusicUrl.value == url
                // Cancellation also lands here. The URL check stops an aborted job from
                // overwriting the next track's title.
                val stillPlaceholder = viewModel._musicTitle.value == "Wird geladen…"
                if (stillSameItem && stillPlaceholder) {
                    // Ungültige Datei oder Ladefehler → Fallback-Titel statt endlos "Wird geladen…"
                    viewModel._musicTitle.value = viewModel.musicFallbackTitle(url)
                    viewModel.updateMediaSessionMetadata()
                    viewModel._musicNotificationManager?.invalidate()
                }
            }
        }
    }
}
