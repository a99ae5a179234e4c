package com.pellavio.app.data.network

import com.google.gson.annotations.SerializedName

// ── Nearby-Profile ─────────────────────────────────────────────────────────────────────────

/** Legt das eigene Nearby-Profil an oder aktualisiert es; [height] null heißt: keine Angabe. */
data class NearbyProfileCreate(
    @SerializedName("user_id") val userId: String,
    val username: String,
    val description: String,
    val age: Int,
    val gender: String,
    @SerializedName("looking_for") val lookingFor: String,
    val lat: Double,
    val lng: Double,
    val height: Int? = null,
    @SerializedName("is_visible") val isVisible: Boolean = true,
    @SerializedName("has_children") val hasChildren: String? = null,
    @SerializedName("wants_children") val wantsChildren: String? = null,
)

/** Nearby-Profil; [distanceKm] fehlt beim eigenen Profil. */
data class NearbyProfileResponse(
    @SerializedName("user_id") val userId: String = "",
    val username: String = "",
    val age: Int = 0,
    val gender: String = "",
    @SerializedName("looking_for") val lookingFor: String? = null,
    val description: String? = null,
    @SerializedName("nearby_image_url") val nearbyImageUrl: String? = null,
    @SerializedName("gallery_urls") val galleryUrls: List<String?> = emptyList(),
    @SerializedName("distance_km") val distanceKm: Double? = null,
    val height: Int? = null,
    @SerializedName("has_children") val hasChildren: String? = null,
    @SerializedName("wants_children") val wantsChildren: String? = null,
    @SerializedName("is_visible") val isVisible: Boolean = true,
    @SerializedName("is_active") val isActive: Boolean = false,
    /** Der gespeicherte Standort (nur im eigenen Profil; 0,0 ohne). */
    val lat: Double = 0.0,
    val lng: Double = 0.0,
)

/** Wer mein Nearby-Profil besucht hat (Namen nur mit Abo sichtbar). */
data class NearbyProfileVisitor(
    @SerializedName("user_id") val userId: String = "",
    val username: String? = null,
    @SerializedName("image_url") val imageUrl: String? = null,
    val age: Int? = null,
    @SerializedName("visited_at") val visitedAt: String? = null,
)

data class NearbyVisitorsSubscriptionResponse(
    val subscribed: Boolean = false,
    @SerializedName("expires_at") val expiresAt: String? = null,
)

/** Stellt ein ausgeblendetes Profil gegen Styx wieder her. */
data class NearbyRestoreRequest(
    @SerializedName("target_user_id") val targetUserId: String,
)

// ── Likes und Matches ──────────────────────────────────────────────────────────────────────

data class NearbyLikeRequest(
    @SerializedName("target_user_id") val targetUserId: String,
)

data class NearbyLikeByUsernameRequest(
    val username: String,
)

/** Eingehender Like, der angenommen (Match) oder abgelehnt werden kann. */
data class NearbyLikeIncoming(
    val id: String = "",
    @SerializedName("from_user_id") val fromUserId: String = "",
    @SerializedName("from_username") val fromUsername: String? = null,
    @SerializedName("from_image_url") val fromImageUrl: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
)

/** Match mit letzter Nachricht; [viaUsername] heißt: per Benutzername statt Umkreis gefunden. */
data class NearbyMatch(
    val id: String = "",
    @SerializedName("partner_id") val partnerId: String = "",
    @SerializedName("partner_username") val partnerUsername: String? = null,
    @SerializedName("partner_image_url") val partnerImageUrl: String? = null,
    @SerializedName("last_msg") val lastMsg: String? = null,
    @SerializedName("last_msg_at") val lastMsgAt: String? = null,
    @SerializedName("via_username") val viaUsername: Boolean = false,
    @SerializedName("created_at") val createdAt: String? = null,
)

/**
 * Nachricht in einem Nearby-Chat. Bilder mit [viewMode] "once" oder "twice" verschwinden nach
 * so vielen Ansichten; [previewUrl] ist dann eine unscharfe Vorschau.
 */
data class NearbyMessage(
    val id: String = "",
    @SerializedName("match_id") val matchId: String = "",
    @SerializedName("sender_id") val senderId: String = "",
    val content: String? = null,
    @SerializedName("media_url") val mediaUrl: String? = null,
    @SerializedName("preview_url") val previewUrl: String? = null,
    @SerializedName("media_type") val mediaType: String = "text",
    @SerializedName("view_mode") val viewMode: String = "permanent",
    @SerializedName("view_count") val viewCount: Int = 0,
    @SerializedName("created_at") val createdAt: String = "",
)

data class NearbySendMessageRequest(
    val content: String?,
    val media_url: String? = null,
    val preview_url: String? = null,
    val media_type: String = "text",
    val view_mode: String = "permanent",
)

// ── Anonyme Fragen ─────────────────────────────────────────────────────────────────────────

/** Anonyme Frage an ein Profil; [reactions] zählt Emoji-Reaktionen, [myReaction] ist meine. */
data class NearbyAnonQuestion(
    val id: String = "",
    @SerializedName("profile_user_id") val profileUserId: String = "",
    val question: String = "",
    val answer: String? = null,
    @SerializedName("answer_image_url") val answerImageUrl: String? = null,
    @SerializedName("likes_count") val likesCount: Int = 0,
    val reactions: Map<String, Int> = emptyMap(),
    @SerializedName("my_reaction") val myReaction: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("answered_at") val answeredAt: String? = null,
)

data class NearbyAnonQuestionCreate(
    val question: String,
)

data class NearbyAnonAnswerRequest(
    val answer: String,
)

data class NearbyReactionRequest(
    val emoji: String,
)
