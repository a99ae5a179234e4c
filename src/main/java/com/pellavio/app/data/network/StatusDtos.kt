package com.pellavio.app.data.network

import com.google.gson.annotations.SerializedName

/** Ein Status (Story) mit optionaler Musik und Link; Zeitpunkte als ISO-Zeichenketten. */
data class StatusResponse(
    val id: String = "",
    @SerializedName("user_id") val userId: String = "",
    @SerializedName("user_name") val userName: String = "",
    @SerializedName("user_image") val userImage: String? = null,
    @SerializedName("media_url") val mediaUrl: String = "",
    @SerializedName("media_type") val mediaType: String = "image",
    @SerializedName("duration_hours") val durationHours: Int = 24,
    @SerializedName("expires_at") val expiresAt: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("music_url") val musicUrl: String? = null,
    @SerializedName("music_title") val musicTitle: String? = null,
    @SerializedName("music_artist") val musicArtist: String? = null,
    @SerializedName("music_duration_sec") val musicDurationSec: Int? = null,
    @SerializedName("music_offset_sec") val musicOffsetSec: Float? = null,
    @SerializedName("link_url") val linkUrl: String? = null,
    @SerializedName("link_label") val linkLabel: String? = null,
)

/** Wer meinen Status gesehen (und ggf. geliked) hat. */
data class StatusViewerEntry(
    @SerializedName("user_id") val userId: String = "",
    val name: String? = null,
    @SerializedName("profile_image_url") val profileImageUrl: String? = null,
    @SerializedName("viewed_at") val viewedAt: String? = null,
    val liked: Boolean = false,
)
