/*
 * Defines the Gson-mapped bodies for the VIP area. These cover forum categories and their threads
 * with thread messages, free-standing discussions with replies, and a search response that groups
 * sparks, creator content and threads. Categories form a tree through parentId, and threads point
 * to their category through categoryId. Each message points back to its thread through threadId,
 * and each discussion reply to its discussion through discussionId. Response classes default every
 * property, so missing keys fall back to empty strings, zero counts, false or null. Timestamps
 * such as created_at stay as the server's strings and are not parsed here.
 */
package com.pellavio.app.data.network

import com.google.gson.annotations.SerializedName

// ── Forum (Kategorien und Threads) ─────────────────────────────────────────────────────────

/** Forumskategorie; Wurzelkategorien haben kein [parentId]. */
data class VipCategoryResponse(
    val id: String = "",
    val name: String = "",
    @SerializedName("parent_id") val parentId: String? = null,
    val icon: String? = null,
    @SerializedName("children_count") val childrenCount: Int = 0,
    @SerializedName("thread_count") val threadCount: Int = 0,
)

/** Neuer Thread; mit Koordinaten erscheint er im Umkreis-Radar. */
data class VipThreadCreate(
    @SerializedName("category_id") val categoryId: String,
    val title: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
)

/**
 * The body carries only a title, so this update cannot change a thread's category or its
 * coordinates.
 */
data class VipThreadUpdate(
    val title: String,
)

/**
 * latitude and longitude are null for a thread created without coordinates. repliesCount defaults
 * to 0, and lastReplyAt stays null when the response has no last_reply_at.
 */
data class VipThreadResponse(
    val id: String = "",
    @SerializedName("category_id") val categoryId: String = "",
    val title: String = "",
    @SerializedName("author_id") val authorId: String = "",
    @SerializedName("author_name") val authorName: String? = null,
    @SerializedName("replies_count") val repliesCount: Int = 0,
    @SerializedName("first_image_url") val firstImageUrl: String? = null,
    @SerializedName("last_reply_at") val lastReplyAt: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
)

/** Beitrag in einem Thread; [mediaType] "text", "url", "image" oder "video". */
data class VipThreadMessageCreate(
    val content: String,
    @SerializedName("media_url") val mediaUrl: String? = null,
    @SerializedName("media_type") val mediaType: String? = null,
)

/**
 * isLikedByMe and likesCount are the server's view at the time of the response. likesCount
 * defaults to 0, and isLikedByMe defaults to false when the key is missing.
 */
data class VipThreadMessageResponse(
    val id: String = "",
    @SerializedName("thread_id") val threadId: String = "",
    @SerializedName("author_id") val authorId: String = "",
    @SerializedName("author_name") val authorName: String? = null,
    @SerializedName("author_profile_image_url") val authorProfileImageUrl: String? = null,
    val content: String = "",
    @SerializedName("media_url") val mediaUrl: String? = null,
    @SerializedName("media_type") val mediaType: String? = null,
    @SerializedName("likes_count") val likesCount: Int = 0,
    @SerializedName("is_liked_by_me") val isLikedByMe: Boolean = false,
    @SerializedName("created_at") val createdAt: String? = null,
)

// ── VIP-Diskussionen ───────────────────────────────────────────────────────────────────────

data class VipDiscussionCreate(
    val title: String,
    val content: String,
    val category: String,
)

/** Diskussion; [liked] heißt: von mir geliked. */
data class VipDiscussionResponse(
    val id: String = "",
    val title: String = "",
    val content: String = "",
    val category: String = "",
    @SerializedName("author_id") val authorId: String = "",
    @SerializedName("author_name") val authorName: String? = null,
    @SerializedName("replies_count") val repliesCount: Int = 0,
    @SerializedName("likes_count") val likesCount: Int = 0,
    val liked: Boolean = false,
    @SerializedName("created_at") val createdAt: String? = null,
)

/**
 * Carries only the reply text, so the discussion being answered is not part of this body.
 */
data class VipDiscussionReplyCreate(
    val content: String,
)

/**
 * discussionId matches the id of the VipDiscussionResponse that this reply belongs to.
 */
data class VipDiscussionReplyResponse(
    val id: String = "",
    @SerializedName("discussion_id") val discussionId: String = "",
    @SerializedName("author_id") val authorId: String = "",
    @SerializedName("author_name") val authorName: String? = null,
    val content: String = "",
    @SerializedName("created_at") val createdAt: String? = null,
)

/** Suchergebnis über Sparks, Beiträge und Forums-Threads. */
data class VipSearchResponse(
    val sparks: List<CreatorContentResponse> = emptyList(),
    val content: List<CreatorContentResponse> = emptyList(),
    val threads: List<VipThreadResponse> = emptyList(),
)
