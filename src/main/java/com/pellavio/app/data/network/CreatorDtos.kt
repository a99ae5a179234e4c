/*
 * Gson data classes for the creator part of the backend API: feed posts and sparks with their
 * comments, interactions and statistics, creator profiles and livestreams, Styx and diamond
 * exchange and payouts, creator applications and marketplace articles. @SerializedName maps the
 * server's snake_case JSON keys onto camelCase properties, and a field without it is read and
 * written under its Kotlin name. Request classes mostly take required parameters, so the caller
 * must supply those values. Every class named …Response gives each parameter a default, so Kotlin
 * generates a no-argument constructor that Gson uses. A key missing from the JSON then keeps its
 * default instead of leaving a non-null Kotlin field holding null.
 */
package com.pellavio.app.data.network

import com.google.gson.annotations.SerializedName

// ── Beiträge und Sparks ────────────────────────────────────────────────────────────────────

/**
 * Beitrag eines Creators im VIP-Feed: Artikel, Video, Bild oder Spark ([mediaType] "spark"
 * bzw. "image_spark"); "live" steht für einen laufenden Livestream. Medien-URLs können relativ
 * zum Server sein.
 */
data class CreatorContentResponse(
    val id: String = "",
    @SerializedName("creator_id") val creatorId: String = "",
    @SerializedName("account_id") val accountId: String? = null,
    val title: String? = null,
    val description: String? = null,
    val category: String? = null,
    @SerializedName("content_html") val contentHtml: String? = null,
    @SerializedName("media_url") val mediaUrl: String? = null,
    @SerializedName("media_type") val mediaType: String = "article",
    @SerializedName("preview_image_url") val previewImageUrl: String? = null,
    @SerializedName("spark_image_urls") val sparkImageUrls: List<String>? = null,
    @SerializedName("music_url") val musicUrl: String? = null,
    @SerializedName("music_title") val musicTitle: String? = null,
    @SerializedName("music_artist") val musicArtist: String? = null,
    @SerializedName("styx_cost") val styxCost: Int = 0,
    @SerializedName("creator_name") val creatorName: String? = null,
    @SerializedName("creator_username") val creatorUsername: String? = null,
    @SerializedName("creator_fake_number") val creatorFakeNumber: String? = null,
    @SerializedName("creator_profile_image_url") val creatorProfileImageUrl: String? = null,
    @SerializedName("is_creator_online") val isCreatorOnline: Boolean = false,
    @SerializedName("is_live") val isLive: Boolean = false,
    @SerializedName("likes_count") val likesCount: Int = 0,
    val saved: Boolean = false,
    val liked: Boolean = false,
    /** Paid and neither bought, subscribed nor own: the server withholds body and media. */
    @SerializedName("is_locked") val isLocked: Boolean = false,
    @SerializedName("created_at") val createdAt: String? = null,
)

/** Legt einen Beitrag an oder ändert ihn; [slug] bildet die lesbare Adresse. */
data class CreatorContentCreateRequest(
    val title: String,
    val category: String,
    val description: String,
    @SerializedName("content_html") val contentHtml: String,
    @SerializedName("styx_cost") val styxCost: Int = 0,
    @SerializedName("preview_image_url") val previewImageUrl: String? = null,
    @SerializedName("media_url") val mediaUrl: String? = null,
    @SerializedName("media_type") val mediaType: String = "article",
    val slug: String? = null,
)

/**
 * Both fields are non-null and have no default, so every edit sends a title and a description. To
 * change only one of them, the caller still has to pass the current value of the other.
 */
data class SparkEditRequest(
    val title: String,
    val description: String,
)

/** Meldet, wie ein Spark angesehen wurde ("VIEW", "LOOP", "LIKE", "SKIP"), für den Feed-Algorithmus. */
data class SparkInteractionRequest(
    @SerializedName("interaction_type") val interactionType: String,
    @SerializedName("duration_seconds") val durationSeconds: Float? = null,
    @SerializedName("viewer_gender") val viewerGender: String? = null,
    @SerializedName("viewer_age") val viewerAge: Int? = null,
)

/**
 * Only text is required. With Gson's default settings a null imageUrl is left out of the JSON
 * entirely rather than sent as an explicit null, so a text-only comment carries just the text key.
 */
data class SparkCommentCreateRequest(
    val text: String,
    @SerializedName("image_url") val imageUrl: String? = null,
)

/** Kommentar unter einem Spark; [liked] heißt: von mir geliked. */
data class SparkCommentResponse(
    val id: String = "",
    @SerializedName("spark_id") val sparkId: String = "",
    @SerializedName("user_id") val userId: String = "",
    @SerializedName("user_name") val userName: String? = null,
    @SerializedName("user_fake_number") val userFakeNumber: String? = null,
    @SerializedName("user_profile_image_url") val userProfileImageUrl: String? = null,
    val text: String = "",
    @SerializedName("image_url") val imageUrl: String? = null,
    @SerializedName("likes_count") val likesCount: Int = 0,
    val liked: Boolean = false,
    @SerializedName("created_at") val createdAt: String? = null,
) {
    /** Ob ich den Kommentar geliked habe (gleich [liked]). */
    val isLikedByMe: Boolean get() = liked
}

/** Kennzahlen der eigenen Sparks. */
data class SparkStatsResponse(
    @SerializedName("total_sparks") val totalSparks: Int = 0,
    @SerializedName("total_views") val totalViews: Int = 0,
    @SerializedName("total_likes") val totalLikes: Int = 0,
    @SerializedName("total_comments") val totalComments: Int = 0,
    @SerializedName("avg_watch_seconds") val avgWatchSeconds: Double = 0.0,
)

/** Vorschau eines Beitrags, Sparks oder Livestreams für Link-Vorschauen (lethe://…). */
data class PublicContentPreview(
    val id: String = "",
    val title: String? = null,
    val description: String? = null,
    @SerializedName("media_type") val mediaType: String? = null,
    @SerializedName("preview_image_url") val previewImageUrl: String? = null,
    @SerializedName("creator_username") val creatorUsername: String? = null,
    @SerializedName("creator_name") val creatorName: String? = null,
)

// ── Creator-Profil, Livestream ─────────────────────────────────────────────────────────────

/** Eigenes Creator-Profil mit Einnahmen (Diamanten, erhaltene Styx) und Abo-Preis. */
data class CreatorProfileResponse(
    val id: String = "",
    val name: String? = null,
    val username: String? = null,
    val bio: String? = null,
    @SerializedName("profile_image_url") val profileImageUrl: String? = null,
    @SerializedName("banner_url") val bannerUrl: String? = null,
    val diamonds: Int = 0,
    @SerializedName("styx_received") val styxReceived: Int = 0,
    @SerializedName("subscription_price") val subscriptionPrice: Int = 0,
    @SerializedName("subscriber_count") val subscriberCount: Int = 0,
    @SerializedName("is_live") val isLive: Boolean = false,
    @SerializedName("is_streaming") val isStreaming: Boolean = false,
)

/** Öffentliches Creator-Profil (Sparks-Profil). */
data class PublicCreatorProfileResponse(
    val id: String = "",
    val name: String? = null,
    val username: String? = null,
    val bio: String? = null,
    @SerializedName("profile_image_url") val profileImageUrl: String? = null,
    @SerializedName("banner_url") val bannerUrl: String? = null,
    @SerializedName("subscriber_count") val subscriberCount: Int = 0,
    @SerializedName("spark_count") val sparkCount: Int = 0,
    @SerializedName("is_subscribed") val isSubscribed: Boolean = false,
)

/**
 * Every field defaults to null, so a caller can fill in just the settings it wants to send, for
 * example only subscriptionPrice = 300. Under Gson's default settings the null fields do not
 * appear in the JSON at all.
 */
data class CreatorSettingsRequest(
    @SerializedName("subscription_price") val subscriptionPrice: Int? = null,
    val bio: String? = null,
    val username: String? = null,
)

/** Ob ein Creator gerade live ist und wo der Stream abgespielt wird. */
data class CreatorLiveInfoResponse(
    @SerializedName("creator_id") val creatorId: String = "",
    @SerializedName("is_live") val isLive: Boolean = false,
    @SerializedName("playback_url") val playbackUrl: String? = null,
    val title: String? = null,
    @SerializedName("viewer_count") val viewerCount: Int = 0,
    @SerializedName("started_at") val startedAt: String? = null,
)

/** RTMP-Ziel für den eigenen Livestream: gesendet wird an `rtmpUrl/streamKey`. */
data class LiveStreamKeyResponse(
    @SerializedName("rtmp_url") val rtmpUrl: String = "",
    @SerializedName("stream_key") val streamKey: String = "",
)

/**
 * Nachricht im Live-Chat eines Streams; Systemnachrichten ([system]) stammen vom Server und
 * haben keinen Absender, den man moderieren könnte.
 */
data class LiveChatMessage(
    val userId: String,
    val userName: String,
    val text: String,
    val system: Boolean = false,
    val profileImageUrl: String? = null,
    val timestamp: String? = null,
) {
    // Returns the system flag unchanged. No field of this class carries @SerializedName, so under
    // Gson's default naming policy the JSON keys must be the Kotlin names, such as userId and
    // profileImageUrl, not the snake_case keys the other classes use.
    fun isSystem(): Boolean = system
}

// ── Einnahmen ──────────────────────────────────────────────────────────────────────────────

data class CreatorPayoutRequest(
    val iban: String,
    val name: String,
    val email: String,
)

/**
 * A body without a success key reads as success = false, and a missing diamonds_deducted reads as
 * 0. A caller therefore sees an incomplete reply as a failed payout that deducted nothing.
 */
data class CreatorPayoutResponse(
    val success: Boolean = false,
    @SerializedName("diamonds_deducted") val diamondsDeducted: Int = 0,
    val message: String = "",
)

/** Tauscht erhaltene Styx in Diamanten. */
data class StyxToDiamondsRequest(
    val amount: Int,
)

/**
 * new_styx_received and new_diamonds carry the two balances as the server reports them after the
 * exchange. If either key is absent it reads as 0 and cannot be told apart from a real zero
 * balance, so these values are only meaningful together with success.
 */
data class StyxToDiamondsResponse(
    val success: Boolean = false,
    @SerializedName("new_styx_received") val newStyxReceived: Int = 0,
    @SerializedName("new_diamonds") val newDiamonds: Int = 0,
    val message: String = "",
)

/** Verschiebt Styx zwischen Nutzer- und Creator-Konto ([direction] "to_creator" oder "to_user"). */
data class StyxTransferRequest(
    val amount: Int,
    val direction: String,
)

/**
 * The reply holds both balances, new_user_styx and new_creator_styx, whichever direction the
 * StyxTransferRequest named. A client can therefore update both accounts from one response instead
 * of reading each balance separately.
 */
data class StyxTransferResponse(
    val success: Boolean = false,
    @SerializedName("new_user_styx") val newUserStyx: Int = 0,
    @SerializedName("new_creator_styx") val newCreatorStyx: Int = 0,
    val message: String = "",
)

/** Umrechnungskurs Diamant → Euro für Auszahlungen. */
data class DiamondRateRequest(
    @SerializedName("diamond_to_euro_rate") val diamondToEuroRate: Double,
)

/**
 * If the body lacks diamond_to_euro_rate, the rate falls back to 0.01. At that rate 500 diamonds
 * work out to 500 × 0.01 = 5.0 euros, and 1 euro takes 100 diamonds.
 */
data class DiamondRateResponse(
    @SerializedName("diamond_to_euro_rate") val diamondToEuroRate: Double = 0.01,
)

// ── Creator-Bewerbung ──────────────────────────────────────────────────────────────────────

data class CreatorApplicationRequest(
    val bio: String,
    val age: Int,
    val email: String,
    val references: String? = null,
    @SerializedName("content_types") val contentTypes: List<String> = emptyList(),
)

/** Nachricht zu einer Bewerbung, vom Bewerber oder vom Admin. */
data class CreatorApplicationReplyRequest(
    val message: String,
)

/** Bewerbung als Creator mit Status "pending", "approved" oder "rejected" und Nachrichtenverlauf. */
data class CreatorApplicationResponse(
    val id: String = "",
    @SerializedName("user_id") val userId: String = "",
    @SerializedName("user_name") val userName: String? = null,
    val bio: String = "",
    val age: Int = 0,
    val email: String = "",
    val references: String? = null,
    @SerializedName("content_types") val contentTypes: List<String> = emptyList(),
    val status: String = "pending",
    @SerializedName("admin_note") val adminNote: String? = null,
    val messages: List<CreatorApplicationMessage> = emptyList(),
    @SerializedName("created_at") val createdAt: String? = null,
)

/**
 * This is one entry of CreatorApplicationResponse.messages. fromAdmin separates the admin's
 * replies from the applicant's, and an entry that lacks from_admin counts as the applicant's own
 * message.
 */
data class CreatorApplicationMessage(
    val message: String = "",
    @SerializedName("from_admin") val fromAdmin: Boolean = false,
    @SerializedName("created_at") val createdAt: String? = null,
)

// ── Artikel (Marktplatz) ───────────────────────────────────────────────────────────────────

data class CreateArticleRequest(
    val title: String,
    val description: String,
    @SerializedName("price_styx") val priceStyx: Double,
    val category: String,
    val license: String,
    @SerializedName("is_music") val isMusic: Boolean = false,
    @SerializedName("is_3d_model") val is3dModel: Boolean = false,
    @SerializedName("is_18plus") val is18plus: Boolean = false,
)

data class ArticleResponse(
    val id: String = "",
    val title: String = "",
    val description: String = "",
    @SerializedName("price_styx") val priceStyx: Double = 0.0,
    val category: String = "",
    val license: String = "",
    @SerializedName("is_music") val isMusic: Boolean = false,
    @SerializedName("is_3d_model") val is3dModel: Boolean = false,
    @SerializedName("is_18plus") val is18plus: Boolean = false,
    @SerializedName("created_at") val createdAt: String? = null,
)

/** Datei, die an einen Artikel angehängt wurde. */
data class ArticleFileResponse(
    @SerializedName("article_id") val articleId: String = "",
    @SerializedName("file_url") val fileUrl: String = "",
    val filename: String = "",
    @SerializedName("file_size") val fileSize: Long = 0L,
)
