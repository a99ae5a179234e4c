package com.pellavio.app.data.network

import com.google.gson.annotations.SerializedName

/**
 * Familienverbund aus Sicht des eigenen Kontos: als Elternteil mit [children] und offenen
 * Einladungen, als Kind mit [parent].
 */
data class FamilyStatusResponse(
    val role: String? = null,
    val parent: FamilyParentInfo? = null,
    val children: List<FamilyChildEntry> = emptyList(),
    @SerializedName("pending_invites") val pendingInvites: List<FamilyPendingInvite> = emptyList(),
) {
    /** Ein Kinderkonto ist eines mit der Rolle "child". */
    fun isChildAccount(): Boolean = role == "child"
}

data class FamilyParentInfo(
    @SerializedName("relation_id") val relationId: String? = null,
    @SerializedName("parent_id") val parentId: String = "",
    val name: String? = null,
)

/** Mit mir verbundenes Kinderkonto; [relationId] identifiziert die Verbindung. */
data class FamilyChildEntry(
    @SerializedName("relation_id") val relationId: String = "",
    @SerializedName("child_id") val childId: String = "",
    val name: String? = null,
    @SerializedName("fake_number") val fakeNumber: String? = null,
    @SerializedName("has_pin") val hasPin: Boolean = false,
)

/** Noch nicht angenommene Einladung eines Kindes. */
data class FamilyPendingInvite(
    @SerializedName("relation_id") val relationId: String = "",
    @SerializedName("invite_token") val inviteToken: String = "",
    @SerializedName("created_at") val createdAt: String? = null,
)

data class FamilyInviteResponse(
    @SerializedName("invite_token") val inviteToken: String = "",
    @SerializedName("relation_id") val relationId: String? = null,
)

data class FamilyAcceptInviteRequest(
    val token: String,
)

/** Lädt ein bestehendes Konto (Telefon- oder Fake-Nummer) als Kind ein. */
data class FamilyInviteExistingRequest(
    @SerializedName("phone_or_fake_number") val phoneOrFakeNumber: String,
    val username: String,
)

data class FamilySetPinRequest(
    val pin: String,
)

data class FamilyPinVerifyRequest(
    val pin: String,
)

/** Was ein Kinderkonto darf; [contactBlockedIds] ist eine JSON-Liste gesperrter Kontakt-IDs. */
data class ChildPermissionsResponse(
    @SerializedName("can_video_call") val canVideoCall: Boolean = true,
    @SerializedName("can_audio_call") val canAudioCall: Boolean = true,
    @SerializedName("can_send_media") val canSendMedia: Boolean = true,
    @SerializedName("can_view_sparks") val canViewSparks: Boolean = false,
    @SerializedName("can_use_nearby") val canUseNearby: Boolean = false,
    @SerializedName("can_play_games") val canPlayGames: Boolean = true,
    @SerializedName("contact_blocked_ids") val contactBlockedIds: String? = null,
)

/** Ändert Berechtigungen eines Kindes; null lässt einen Wert unverändert. */
data class ChildPermissionsUpdateRequest(
    @SerializedName("can_video_call") val canVideoCall: Boolean? = null,
    @SerializedName("can_audio_call") val canAudioCall: Boolean? = null,
    @SerializedName("can_send_media") val canSendMedia: Boolean? = null,
    @SerializedName("can_view_sparks") val canViewSparks: Boolean? = null,
    @SerializedName("can_use_nearby") val canUseNearby: Boolean? = null,
    @SerializedName("can_play_games") val canPlayGames: Boolean? = null,
    @SerializedName("contact_blocked_ids") val contactBlockedIds: List<String>? = null,
)

/** Kontakt eines Kinderkontos, wie ihn das Elternteil sieht. */
data class ChildSessionContact(
    @SerializedName("contact_id") val contactId: String = "",
    val name: String? = null,
    @SerializedName("fake_number") val fakeNumber: String? = null,
    @SerializedName("profile_image_url") val profileImageUrl: String? = null,
)
