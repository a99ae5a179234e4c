package com.pellavio.app.data.network

import com.google.gson.annotations.SerializedName
import java.util.Locale

// ── Musikbibliothek des Servers ────────────────────────────────────────────────────────────

/** Titel der Lethe-Musikbibliothek (hochgeladen oder aus einer externen Quelle übernommen). */
data class MusicResponse(
    val id: String = "",
    val url: String? = null,
    val artist: String? = null,
    @SerializedName("song_title") val songTitle: String? = null,
    val year: String? = null,
    val lyrics: String? = null,
    val producer: String? = null,
    @SerializedName("cover_url") val coverUrl: String? = null,
    val duration: Int = 0,
    @SerializedName("preview_offset_sec") val previewOffsetSec: Int = 0,
    @SerializedName("is_pre_release") val isPreRelease: Boolean = false,
    val source: String? = null,
)

/** Ändert die Angaben eines Titels; null lässt ein Feld unverändert. */
data class MusicUpdateRequest(
    val artist: String? = null,
    @SerializedName("song_title") val songTitle: String? = null,
    val year: String? = null,
    val lyrics: String? = null,
    val producer: String? = null,
    @SerializedName("preview_offset_sec") val previewOffsetSec: Int? = null,
    @SerializedName("is_pre_release") val isPreRelease: Boolean? = null,
)

/** Übernimmt einen Titel aus dem Audius-Katalog in die eigene Bibliothek. */
data class SaveApiTrackRequest(
    @SerializedName("audius_id") val audiusId: String,
    val title: String,
    val artist: String,
    @SerializedName("cover_url") val coverUrl: String,
    @SerializedName("stream_url") val streamUrl: String,
    val duration: Int,
)

/** Titel der Bibliothek, wie ihn die Musikauswahl (z. B. für Sparks) anzeigt. */
data class LetheMusicTrack(
    val id: String = "",
    val title: String = "",
    val artist: String = "",
    @SerializedName("audio_url") val audioUrl: String = "",
    @SerializedName("cover_url") val coverUrl: String? = null,
    @SerializedName("duration_seconds") val durationSeconds: Int = 0,
) {
    /** Dauer als "m:ss", z. B. 3:07; leer, wenn sie unbekannt ist. */
    val durationFormatted: String
        get() = if (durationSeconds <= 0) "" else String.format(Locale.ROOT, "%d:%02d", durationSeconds / 60, durationSeconds % 60)
}

/** Eintrag der Musikauswahl für einen Titel der Lethe-Bibliothek. */
data class LetheMusicTrackUiState(
    val track: LetheMusicTrack,
)

/** Eintrag der Musikauswahl für einen Audius-Titel. */
data class MusicTrackUiState(
    val track: AudiusTrack,
)

// ── Persönliche Musik (Favoriten, Playlists) ───────────────────────────────────────────────

/** Merkt sich einen gehörten Titel in der persönlichen Bibliothek. */
data class UserMusicSaveRequest(
    @SerializedName("music_url") val musicUrl: String,
    @SerializedName("music_title") val musicTitle: String,
    val artist: String,
    @SerializedName("play_time_sec") val playTimeSec: Int? = null,
)

/**
 * Eintrag der persönlichen Bibliothek. Einträge ohne [playlistId] sind Einzeltitel, die anderen
 * gehören zu einer Playlist; [lokal] heißt, die Datei liegt nur auf dem Gerät.
 */
data class UserMusicResponse(
    val id: String = "",
    @SerializedName("music_url") val musicUrl: String = "",
    @SerializedName("music_title") val musicTitle: String? = null,
    val artist: String? = null,
    @SerializedName("play_time_sec") val playTimeSec: Int? = null,
    val favorit: Boolean = false,
    val lokal: Boolean = false,
    @SerializedName("playlist_id") val playlistId: String? = null,
    @SerializedName("playlist_name") val playlistName: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
)

data class UserMusicFavoriteRequest(
    val favorit: Boolean,
)

/** Fügt einen Bibliothekseintrag einer Playlist hinzu; ohne [playlistId] wird [playlistName] neu angelegt. */
data class UserMusicPlaylistRequest(
    @SerializedName("playlist_id") val playlistId: String? = null,
    @SerializedName("playlist_name") val playlistName: String? = null,
)

data class PlaylistResponse(
    @SerializedName("playlist_id") val playlistId: String = "",
    @SerializedName("playlist_name") val playlistName: String = "",
    @SerializedName("track_count") val trackCount: Int = 0,
)

// ── NocTurn-Zugriff auf die Bibliothek ─────────────────────────────────────────────────────

/** Anfrage der NocTurn-App (Wecker), auf die Musikbibliothek zugreifen zu dürfen. */
data class NocturnMediaGrantInfo(
    @SerializedName("request_id") val requestId: String = "",
    @SerializedName("app_name") val appName: String? = null,
    @SerializedName("device_name") val deviceName: String? = null,
    val status: String = "pending",
    @SerializedName("created_at") val createdAt: String? = null,
)

/** Erteilter Bibliothekszugriff, der widerrufen werden kann. */
data class NocturnMediaGrantSummary(
    val id: String = "",
    @SerializedName("app_name") val appName: String? = null,
    @SerializedName("device_name") val deviceName: String? = null,
    @SerializedName("granted_at") val grantedAt: String? = null,
    val status: String = "approved",
) {
    /** Kennung der Freigabe (gleich [id]). */
    val grantId: String get() = id
}
