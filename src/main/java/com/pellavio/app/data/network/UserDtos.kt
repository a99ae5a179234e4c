/*
 * Defines the JSON bodies the app exchanges with the server for its own account, other users'
 * profiles, privacy and feature switches, contacts, bots, support tickets and Styx payments, all
 * read and written by Gson. @SerializedName maps the server's snake_case keys to camelCase
 * properties, and a property without it uses its own name as the key. Every class that is read
 * from the server gives each property a default, so Kotlin generates a no-argument constructor
 * that Gson uses, and a key missing from a response keeps that default: an empty string, false, 0,
 * null or an empty list. One default is true rather than false:
 * ContactItemResponse.partnerP2pEnabled, so a contact whose entry lacks partner_p2p_enabled counts
 * as P2P-enabled. Most request classes have required properties, so the app must supply those
 * values when it builds a body.
 */
package com.pellavio.app.data.network

import com.google.gson.annotations.SerializedName

// ── Eigenes Profil ─────────────────────────────────────────────────────────────────────────

/** Das eigene Konto, wie der Server es kennt (Rollen, Styx, Verifikationen, Profilangaben). */
data class UserMeResponse(
    val id: String = "",
    @SerializedName("fake_number") val fakeNumber: String? = null,
    val name: String? = null,
    @SerializedName("public_key") val publicKey: String? = null,
    @SerializedName("is_admin") val isAdmin: Boolean = false,
    @SerializedName("is_moderator") val isModerator: Boolean = false,
    @SerializedName("is_creator") val isCreator: Boolean = false,
    val styx: Int = 0,
    @SerializedName("age_verified") val ageVerified: Boolean = false,
    @SerializedName("is_18_verified") val is18Verified: Boolean = false,
    @SerializedName("profile_image_url") val profileImageUrl: String? = null,
    val info: String? = null,
    val links: String? = null,
    @SerializedName("status_permitted") val statusPermitted: String? = null,
    @SerializedName("is_phone_verified") val isPhoneVerified: Boolean = false,
    @SerializedName("lethe_id") val letheId: String? = null,
    val instagram: String? = null,
    val tiktok: String? = null,
    val youtube: String? = null,
    @SerializedName("is_verified") val isVerified: Boolean = false,
    @SerializedName("p2p_internet_enabled") val p2pInternetEnabled: Boolean = false,
    @SerializedName("admin_added") val adminAdded: Boolean = false,
)

/** Öffentliches Profil eines anderen Nutzers. */
data class UserResponse(
    val id: String = "",
    @SerializedName("fake_number") val fakeNumber: String? = null,
    val name: String? = null,
    @SerializedName("public_key") val publicKey: String? = null,
    @SerializedName("profile_image_url") val profileImageUrl: String? = null,
    val info: String? = null,
    val links: String? = null,
    @SerializedName("lethe_id") val letheId: String? = null,
    @SerializedName("is_verified") val isVerified: Boolean = false,
)

/** Ändert Profilfelder; nicht gesetzte (null) Felder bleiben auf dem Server unverändert. */
data class UpdateProfileRequest(
    val name: String,
    val bio: String? = null,
    val links: String? = null,
    val instagram: String? = null,
    val tiktok: String? = null,
    val youtube: String? = null,
)

/** Profil nach einer Änderung; [name] ist der gespeicherte Anzeigename. */
data class UpdateProfileResponse(
    val id: String = "",
    val name: String = "",
    val info: String? = null,
    val links: String? = null,
    val instagram: String? = null,
    val tiktok: String? = null,
    val youtube: String? = null,
)

/**
 * Both booleans are required, so every request sends the online status and read receipt settings
 * together. statusVisible is optional, and with Gson's default settings a null value is left out
 * of the JSON body instead of being written as null.
 */
data class PrivacySettingsRequest(
    @SerializedName("show_online_status") val showOnlineStatus: Boolean,
    @SerializedName("read_receipts_enabled") val readReceiptsEnabled: Boolean,
    @SerializedName("status_visible") val statusVisible: Boolean? = null,
)

/** Beschränkt die Status-Sichtbarkeit auf [ids]; null heißt: alle Kontakte. */
data class StatusPermittedRequest(
    val ids: List<String>?,
)

/**
 * The Kotlin property is called enabled but goes out under p2p_internet_enabled, the same key that
 * UserMeResponse reads back into p2pInternetEnabled, so the value sent here can be compared with
 * the one the account reports.
 */
data class P2pSettingRequest(
    @SerializedName("p2p_internet_enabled") val enabled: Boolean,
)

data class ChatBackupToggleRequest(
    val enabled: Boolean,
)

/** Animation der Kontaktliste (z. B. zu Feiertagen); "none" für keine. */
data class AnimationStateRequest(
    val animation: String,
)

/**
 * animation is nullable with a null default, so a response without the key gives null. That is a
 * different result from the string "none" that AnimationStateRequest sends to mean no animation.
 */
data class AnimationStateResponse(
    val animation: String? = null,
)

/** Online-Stand eines Kontakts für die Chat-Kopfzeile. */
data class UserStatusResponse(
    @SerializedName("is_online") val isOnline: Boolean? = null,
    @SerializedName("last_active") val lastActive: String? = null,
    @SerializedName("is_busy") val isBusy: Boolean? = null,
)

/** Ergebnis der Altersverifikation per Ausweisfoto. */
data class AgeVerificationResponse(
    val success: Boolean = false,
    val message: String? = null,
    val age: Int? = null,
    @SerializedName("is_18") val is18: Boolean? = null,
)

// ── Kontakte ───────────────────────────────────────────────────────────────────────────────

/**
 * Kontaktanfrage per Fake-Nummer oder anonymer Chat per Lethe-ID ([targetLetheId], beginnt mit
 * "LID"). [myLetheId] ist die eigene Nutzer-ID.
 */
data class AddContactRequest(
    @SerializedName("fake_number") val fakeNumber: String? = null,
    @SerializedName("target_lethe_id") val targetLetheId: String? = null,
    @SerializedName("my_lethe_id") val myLetheId: String? = null,
)

/** Bestätigter Kontakt aus Sicht des eigenen Kontos. */
data class ContactItemResponse(
    @SerializedName("partner_id") val partnerId: String = "",
    @SerializedName("partner_fake_number") val partnerFakeNumber: String = "",
    @SerializedName("partner_name") val partnerName: String = "",
    @SerializedName("partner_public_key") val partnerPublicKey: String = "",
    @SerializedName("partner_web_public_key") val partnerWebPublicKey: String? = null,
    @SerializedName("partner_image") val partnerImage: String? = null,
    @SerializedName("partner_is_bot") val partnerIsBot: Boolean = false,
    @SerializedName("is_anonymous") val isAnonymous: Boolean = false,
    @SerializedName("partner_instagram") val partnerInstagram: String? = null,
    @SerializedName("partner_tiktok") val partnerTiktok: String? = null,
    @SerializedName("partner_youtube") val partnerYoutube: String? = null,
    @SerializedName("partner_info") val partnerInfo: String? = null,
    @SerializedName("partner_lethe_id") val partnerLetheId: String? = null,
    @SerializedName("partner_is_verified") val partnerIsVerified: Boolean = false,
    @SerializedName("blocked_by_partner") val blockedByPartner: Boolean = false,
    @SerializedName("partner_p2p_enabled") val partnerP2pEnabled: Boolean = true,
)

/** Offene, an mich gerichtete Kontaktanfrage. */
data class PendingContactResponse(
    @SerializedName("contact_entry_id") val contactEntryId: String = "",
    @SerializedName("from_user_id") val fromUserId: String = "",
    @SerializedName("from_fake_number") val fromFakeNumber: String = "",
    @SerializedName("from_name") val fromName: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
)

/** Annahme ("accept") oder Ablehnung einer Kontaktanfrage. */
data class ContactResponseAction(
    @SerializedName("entry_id") val entryId: String,
    val action: String,
)

/** Von mir gesperrter Nutzer. */
data class BlockedUserResponse(
    @SerializedName("blocked_id") val blockedId: String = "",
    val name: String? = null,
    @SerializedName("fake_number") val fakeNumber: String? = null,
    @SerializedName("profile_image_url") val profileImageUrl: String? = null,
    @SerializedName("blocked_at") val blockedAt: String? = null,
)

/**
 * It uses the same JSON key, blocked_id, as BlockedUserResponse, so the blockedId of an entry in
 * the blocked list can be sent back unchanged.
 */
data class UnblockRequest(
    @SerializedName("blocked_id") val blockedId: String,
)

/**
 * All four properties are non-null Strings without defaults, so a caller must pass a value for
 * reason, details and context, even an empty one, whenever it reports a user.
 */
data class ReportUserRequest(
    @SerializedName("reported_user_id") val reportedUserId: String,
    val reason: String,
    val details: String,
    val context: String,
)

/** Treffer beim Abgleich des Telefonbuchs mit registrierten Nutzern. */
data class PhoneLookupMatch(
    @SerializedName("phone_number") val phoneNumber: String = "",
    @SerializedName("fake_number") val fakeNumber: String = "",
    @SerializedName("user_id") val userId: String = "",
    val name: String? = null,
    @SerializedName("profile_image_url") val profileImageUrl: String? = null,
)

/**
 * matches defaults to an empty list, so a response that lacks the key gives an empty list of
 * PhoneLookupMatch rather than null.
 */
data class PhoneLookupResponse(
    val matches: List<PhoneLookupMatch> = emptyList(),
)

/** Einlösung eines Einladungslinks; der Einladende wird als Kontakt hinzugefügt. */
data class RedeemInviteResponse(
    @SerializedName("creator_fake_number") val creatorFakeNumber: String? = null,
    @SerializedName("creator_name") val creatorName: String? = null,
)

// ── Bots ───────────────────────────────────────────────────────────────────────────────────

/** Öffentlich auffindbarer Bot. */
data class BotPublicResponse(
    val id: String = "",
    val name: String = "",
    @SerializedName("fake_number") val fakeNumber: String = "",
    val description: String? = null,
    @SerializedName("profile_image_url") val profileImageUrl: String? = null,
)

/** Bot-Chat, der als Kontakt angelegt wird. */
data class BotChatResponse(
    @SerializedName("bot_id") val botId: String = "",
    @SerializedName("bot_fake_number") val botFakeNumber: String = "",
    @SerializedName("bot_name") val botName: String = "",
    @SerializedName("bot_public_key") val botPublicKey: String = "",
    @SerializedName("bot_profile_image_url") val botProfileImageUrl: String? = null,
)

// ── Support ────────────────────────────────────────────────────────────────────────────────

data class SupportTicketReplyRequest(
    val message: String,
)

/** Support-Ticket samt Antworten; Nutzer und Admin-Bereich lesen dieselbe Form. */
data class AdminSupportTicket(
    val id: String = "",
    @SerializedName("user_id") val userId: String? = null,
    @SerializedName("user_name") val userName: String? = null,
    val category: String = "",
    val title: String = "",
    val description: String = "",
    val status: String = "open",
    val attachments: List<String> = emptyList(),
    val replies: List<SupportTicketReply> = emptyList(),
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
)

/**
 * fromAdmin tells an admin's reply apart from the user's own reply within
 * AdminSupportTicket.replies. Because it defaults to false, a reply without the from_admin key
 * counts as written by the user.
 */
data class SupportTicketReply(
    val message: String = "",
    @SerializedName("from_admin") val fromAdmin: Boolean = false,
    @SerializedName("created_at") val createdAt: String? = null,
)

// ── Styx / Zahlungen ───────────────────────────────────────────────────────────────────────

/** Ergebnis eines Kaufs oder Abos, bezahlt mit Styx; [newBalance] ist der neue Kontostand. */
data class PurchaseResponse(
    val success: Boolean = false,
    @SerializedName("new_balance") val newBalance: Int = 0,
    val message: String? = null,
)

/**
 * isSubscribed defaults to false, so a body without is_subscribed reads as not subscribed.
 */
data class SubscriptionStatusResponse(
    @SerializedName("is_subscribed") val isSubscribed: Boolean = false,
)

/**
 * Carries the client secret of a payment intent and the publishable key, read from client_secret
 * and publishable_key. Either one is null when the response does not contain it, so a caller has
 * to check both before using them.
 */
data class StripePaymentIntentResponse(
    @SerializedName("client_secret") val clientSecret: String? = null,
    @SerializedName("publishable_key") val publishableKey: String? = null,
)
