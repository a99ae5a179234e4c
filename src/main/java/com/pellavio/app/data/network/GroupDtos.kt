/*
 * Gson bodies for the group endpoints: creating and editing groups, adding members and setting
 * their role, member lists, read and view receipts, and group appointments. JSON keys use
 * snake_case, mapped through @SerializedName. Requests have required fields, while every field of
 * the response classes has a default, so Kotlin gives them a no-argument constructor and a field
 * missing from the JSON keeps its default. An appointment is created from proposed dates, receives
 * votes by option id, is narrowed to one option, and is then answered with an RSVP.
 */
package com.pellavio.app.data.network

import com.google.gson.annotations.SerializedName

// ── Gruppen ────────────────────────────────────────────────────────────────────────────────

data class GroupCreateRequest(
    val name: String,
    @SerializedName("member_ids") val memberIds: List<String>,
)

/**
 * Only name is required; description may stay null.
 */
data class GroupUpdateRequest(
    val name: String,
    val description: String? = null,
)

/**
 * Sent as {"member_ids": [...]}, the same key that GroupCreateRequest uses for its initial
 * members.
 */
data class AddMembersRequest(
    @SerializedName("member_ids") val memberIds: List<String>,
)

/** Rolle eines Mitglieds: "admin" oder "member". */
data class SetMemberRoleRequest(
    val role: String,
)

/** Gruppe, in der ich Mitglied bin. */
data class GroupResponse(
    val id: String = "",
    val name: String = "",
    val description: String? = null,
    @SerializedName("created_by") val createdBy: String = "",
    @SerializedName("member_count") val memberCount: Int = 0,
    @SerializedName("group_image_url") val groupImageUrl: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
)

/**
 * Only userId and role are non-null; a member whose JSON has no role is treated as "member", one
 * of the two values SetMemberRoleRequest accepts.
 */
data class GroupMemberInfo(
    @SerializedName("user_id") val userId: String = "",
    val name: String? = null,
    @SerializedName("fake_number") val fakeNumber: String? = null,
    @SerializedName("profile_image_url") val profileImageUrl: String? = null,
    @SerializedName("public_key") val publicKey: String? = null,
    val role: String = "member",
)

/** Wer eine Gruppennachricht gelesen hat. */
data class GroupMessageReadEntry(
    @SerializedName("user_id") val userId: String = "",
    val name: String? = null,
    @SerializedName("read_at") val readAt: String? = null,
)

/** Wer ein Medium in einer Gruppe angesehen hat. */
data class GroupMediaViewEntry(
    @SerializedName("user_id") val userId: String = "",
    val name: String? = null,
    @SerializedName("viewed_at") val viewedAt: String? = null,
)

// ── Gruppentermine ─────────────────────────────────────────────────────────────────────────

/** Terminvorschlag mit mehreren Datumsoptionen (ISO-Zeitpunkte). */
data class GroupAppointmentCreateRequest(
    val title: String,
    val description: String? = null,
    val location: String? = null,
    @SerializedName("proposed_dates") val proposedDates: List<String>,
)

/**
 * Gruppentermin. Er durchläuft die Phasen "voting" (Abstimmung über [options]), "confirmation"
 * (eine Option steht zur Bestätigung) und "final".
 */
data class GroupAppointmentResponse(
    val id: String = "",
    @SerializedName("group_id") val groupId: String = "",
    val title: String = "",
    val description: String? = null,
    val location: String? = null,
    @SerializedName("created_by") val createdBy: String = "",
    val status: String = "voting",
    val options: List<AppointmentOption> = emptyList(),
    @SerializedName("selected_option_id") val selectedOptionId: String? = null,
    val rsvps: Map<String, String> = emptyMap(),
    @SerializedName("created_at") val createdAt: String? = null,
)

/**
 * The option's vote count is votes.size, so three entries mean three votes; the option id is what
 * AppointmentVoteRequest and MoveToConfirmationRequest send back.
 */
data class AppointmentOption(
    val id: String = "",
    val date: String = "",
    val votes: List<String> = emptyList(),
)

/**
 * Takes a list of option ids, so one vote can pick several proposed dates.
 */
data class AppointmentVoteRequest(
    @SerializedName("option_ids") val optionIds: List<String>,
)

/**
 * Names exactly one option, which matches the single selectedOptionId in GroupAppointmentResponse.
 */
data class MoveToConfirmationRequest(
    @SerializedName("option_id") val optionId: String,
)

/** Zusage oder Absage zum bestätigten Termin ("yes", "no", "maybe"). */
data class RsvpRequest(
    val status: String,
)
