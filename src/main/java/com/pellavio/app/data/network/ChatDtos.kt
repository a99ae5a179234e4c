package com.pellavio.app.data.network

import com.google.gson.annotations.SerializedName

// ── Nachrichten ────────────────────────────────────────────────────────────────────────────

/** Eine Chat-Nachricht, wie der Server sie liefert (z. B. in der Mediengalerie eines Chats). */
data class MessageItemResponse(
    val id: String = "",
    @SerializedName("sender_id") val senderId: String = "",
    @SerializedName("receiver_id") val receiverId: String = "",
    @SerializedName("content_blob") val contentBlob: String? = null,
    @SerializedName("media_url") val mediaUrl: String? = null,
    @SerializedName("media_type") val mediaType: String = "text",
    val timestamp: String? = null,
    val reaction: String? = null,
    @SerializedName("is_pinned") val isPinned: Boolean = false,
    @SerializedName("client_message_id") val clientMessageId: String? = null,
    /** A group message's end-to-end mark as its sender set it; null where the server does not say. */
    @SerializedName("is_e2ee") val isE2ee: Boolean? = null,
)

/** Plant eine Nachricht; der Inhalt ist wie beim Sofortversand verschlüsselt. */
data class ScheduleMessageRequest(
    @SerializedName("chat_id") val chatId: String,
    val content: String,
    @SerializedName("scheduled_at") val scheduledAt: String,
    @SerializedName("content_v2_self") val contentV2Self: String? = null,
    @SerializedName("content_v2_extra") val contentV2Extra: String? = null,
    @SerializedName("client_id") val clientId: String,
    @SerializedName("media_type") val mediaType: String = "text",
    @SerializedName("reply_to_content") val replyToContent: String? = null,
    @SerializedName("reply_to_sender_id") val replyToSenderId: String? = null,
    @SerializedName("reply_to_media_type") val replyToMediaType: String? = null,
    @SerializedName("reply_to_message_id") val replyToMessageId: String? = null,
)

/** Noch nicht versendete, geplante Nachricht. */
data class ScheduledMessageItem(
    val id: String = "",
    @SerializedName("chat_id") val chatId: String = "",
    val content: String = "",
    @SerializedName("media_type") val mediaType: String = "text",
    @SerializedName("scheduled_at") val scheduledAt: String = "",
    @SerializedName("created_at") val createdAt: String? = null,
)

// ── Umfragen ───────────────────────────────────────────────────────────────────────────────

data class PollCreate(
    val question: String,
    val options: List<String>,
    @SerializedName("receiver_id") val receiverId: String,
    @SerializedName("allow_multiple_choice") val allowMultipleChoice: Boolean = false,
)

/**
 * Umfrage mit Stimmenzahlen je Option ([results], gleiche Reihenfolge wie [options]);
 * [userVote] ist die eigene Stimme oder null, [userVotes] die eigenen Stimmen bei Mehrfachwahl.
 */
data class PollResponse(
    val id: String = "",
    val question: String = "",
    val options: List<String> = emptyList(),
    val results: List<Int> = emptyList(),
    @SerializedName("created_by") val createdBy: String = "",
    @SerializedName("receiver_id") val receiverId: String = "",
    @SerializedName("user_vote") val userVote: Int? = null,
    @SerializedName("allow_multiple_choice") val allowMultipleChoice: Boolean = false,
    @SerializedName("user_votes") val userVotes: List<Int> = emptyList(),
)

data class PollVoteRequest(
    @SerializedName("option_index") val optionIndex: Int,
)

// ── Medien ─────────────────────────────────────────────────────────────────────────────────

/**
 * Hochgeladene 3D-Druckdatei. Dieselbe Form steht als JSON im Inhalt einer "3dprint"-Nachricht,
 * dort ergänzt um Textur und Preis.
 */
data class ThreeDFileMeta(
    @SerializedName("file_url") val fileUrl: String = "",
    @SerializedName("preview_url") val previewUrl: String = "",
    val filename: String = "",
    @SerializedName("file_size") val fileSize: Long = 0L,
    @SerializedName("texture_url") val textureUrl: String? = null,
    val price: Int = 0,
)

/** Eigener Sticker; [url] ist relativ zum Server oder absolut. */
data class UserStickerResponse(
    val id: String = "",
    val url: String = "",
    @SerializedName("created_at") val createdAt: String? = null,
) {
    /** Bild-URL des Stickers (gleich [url]). */
    val stickerImageUrl: String get() = url
}

/** Herkunft eines Stickers oder GIFs, das in einem Chat aufgetaucht ist. */
data class StickerInfoResponse(
    @SerializedName("sticker_id") val stickerId: String? = null,
    @SerializedName("creator_id") val creatorId: String? = null,
    @SerializedName("creator_username") val creatorUsername: String? = null,
)

// ── Anrufaufzeichnung ──────────────────────────────────────────────────────────────────────

/** Startet die serverseitige Aufzeichnung eines Anrufs. */
data class RecordingStartRequest(
    @SerializedName("partner_id") val partnerId: String,
    @SerializedName("call_type") val callType: String,
    @SerializedName("allow_partner_download") val allowPartnerDownload: Boolean = false,
)

/** WHIP-Ziele der Aufzeichnung: jede Seite veröffentlicht unter `whipBase/<path>/whip`. */
data class RecordingStartResponse(
    @SerializedName("recording_id") val recordingId: String = "",
    @SerializedName("whip_base") val whipBase: String = "",
    @SerializedName("self_path") val selfPath: String = "",
    @SerializedName("partner_path") val partnerPath: String = "",
)

data class RecordingStopRequest(
    @SerializedName("recording_id") val recordingId: String,
    @SerializedName("duration_sec") val durationSec: Int,
)

/** Fertige Aufzeichnung in der Cloud. */
data class CallRecordingResponse(
    val id: String = "",
    @SerializedName("partner_id") val partnerId: String = "",
    @SerializedName("call_type") val callType: String = "audio",
    @SerializedName("started_at") val startedAt: String = "",
    @SerializedName("duration_sec") val durationSec: Int = 0,
    val status: String = "ready",
    @SerializedName("download_url") val downloadUrl: String? = null,
)

// ── Gemeinsam hören ────────────────────────────────────────────────────────────────────────

/** Speichert die Playlist von "Gemeinsam hören" für einen Chat. */
data class SavePlaylistRequest(
    val tracks: List<SavedPlaylistTrack>,
)

data class SavedPlaylistTrack(
    val url: String,
    val title: String,
    val artist: String,
    @SerializedName("cover_url") val coverUrl: String? = null,
    @SerializedName("duration_ms") val durationMs: Long = 0L,
)

data class ListenTogetherPlaylistResponse(
    val tracks: List<ListenTogetherPlaylistTrack>? = null,
)

/** Gespeicherter Titel einer Playlist (dieselben JSON-Felder wie [SavedPlaylistTrack]). */
data class ListenTogetherPlaylistTrack(
    val url: String = "",
    val title: String = "",
    val artist: String = "",
    @SerializedName("cover_url") val cover: String? = null,
    @SerializedName("duration_ms") val duration: Long = 0L,
)

/** Laufende Sitzung "Gemeinsam hören" mit einem Kontakt. */
data class ListenTogetherSessionResponse(
    val active: Boolean = false,
    @SerializedName("current_track_url") val currentTrackUrl: String? = null,
    @SerializedName("current_track_title") val currentTrackTitle: String? = null,
    @SerializedName("is_playing") val isPlaying: Boolean = false,
    @SerializedName("position_ms") val positionMs: Long = 0L,
)
