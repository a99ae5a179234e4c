/*
 * Gson data classes for the admin calls of ApiService, plus the display models InstanceInfo and
 * AdminUserDetails and the ServiceStatus enum that InstanceInfo holds. @SerializedName maps the
 * snake_case JSON keys onto camelCase properties; a property without it uses its own name as the
 * key. Every class here that is read from a response gives each parameter a default. Kotlin
 * therefore emits a no-argument constructor, and Gson overwrites only the keys present: a reply
 * without total_users leaves totalUsers at 0. Request classes go the other way, and with Gson's
 * default settings their null properties are left out of the JSON.
 */
package com.pellavio.app.data.network

import com.google.gson.annotations.SerializedName

/** Zustand eines Server-Dienstes (Backend, TURN, Instanzen) im Admin-Bereich. */
enum class ServiceStatus {
    /**
     * The wire type InstanceHealth has only a Boolean online, so no JSON value in this file maps
     * onto these constants directly; only InstanceInfo holds one.
     */
    ONLINE,
    OFFLINE,
    STARTING,
    ERROR,
    UNKNOWN,
}

// ── Serverzustand ──────────────────────────────────────────────────────────────────────────

/** Erreichbarkeit von Backend und TURN-Server: jeweils "online" oder "offline". */
data class AdminStatusResponse(
    val server: String? = null,
    val turn: String? = null,
)

/**
 * Body of getAdminStats, which is sent with an explicit Authorization header; total_users and
 * active_users fill these counts, and a missing key leaves 0.
 */
data class AdminStatsResponse(
    @SerializedName("total_users") val totalUsers: Int = 0,
    @SerializedName("active_users") val activeUsers: Int = 0,
)

/** Maschinendaten des Servers. */
data class AdminServerInfoResponse(
    val version: String? = null,
    @SerializedName("uptime_seconds") val uptimeSeconds: Long = 0L,
    @SerializedName("cpu_percent") val cpuPercent: Double = 0.0,
    @SerializedName("memory_used_mb") val memoryUsedMb: Long = 0L,
    @SerializedName("memory_total_mb") val memoryTotalMb: Long = 0L,
    @SerializedName("disk_used_gb") val diskUsedGb: Double = 0.0,
    @SerializedName("disk_total_gb") val diskTotalGb: Double = 0.0,
    @SerializedName("active_connections") val activeConnections: Int = 0,
)

/** Die letzten Zeilen des Server-Logs. */
data class AdminLogsResponse(
    val lines: List<String> = emptyList(),
)

/**
 * Wraps the list under the JSON key instances, as returned by getInstances; a reply without that
 * key yields an empty list rather than null.
 */
data class InstancesResponse(
    val instances: List<InstanceHealth> = emptyList(),
)

/** Backend-Instanz, wie der Server sie meldet; [type] ist "primary" oder "backup". */
data class InstanceHealth(
    val id: String = "",
    val port: Int = 0,
    val online: Boolean = false,
    @SerializedName("active_connections") val activeConnections: Int = 0,
    val type: String = "primary",
)

/** Backend-Instanz für die Anzeige im Admin-Bereich. */
data class InstanceInfo(
    val id: String,
    val port: Int,
    val status: ServiceStatus,
    val activeConnections: Int,
    val type: String,
)

/** Ausgabe des Failover-Skripts. */
data class FailoverOutputResponse(
    val output: String? = null,
)

/**
 * Reply of getSmsGatewayStatus: is_active and gateway_reachable are separate flags, so
 * active-but-unreachable is a representable state; queue_size defaults to 0.
 */
data class SmsGatewayStatusResponse(
    @SerializedName("is_active") val isActive: Boolean = false,
    @SerializedName("gateway_reachable") val gatewayReachable: Boolean = false,
    @SerializedName("queue_size") val queueSize: Int = 0,
)

// ── Backend-Passwort ───────────────────────────────────────────────────────────────────────

data class AdminPanelPasswordStatusResponse(
    @SerializedName("is_set") val isSet: Boolean = false,
)

data class SetAdminPanelPasswordRequest(
    val password: String,
)

/**
 * Same JSON shape as SetAdminPanelPasswordRequest but posted to the verify endpoint; being a
 * separate type, an instance of one cannot be passed to the other call.
 */
data class VerifyAdminPanelPasswordRequest(
    val password: String,
)

// ── Nutzerverwaltung ───────────────────────────────────────────────────────────────────────

data class AdminCreateUserRequest(
    @SerializedName("fake_number") val fakeNumber: String,
    val name: String,
    val password: String,
    @SerializedName("phone_number") val phoneNumber: String? = null,
    @SerializedName("is_admin") val isAdmin: Boolean = false,
    @SerializedName("is_moderator") val isModerator: Boolean = false,
    @SerializedName("is_creator") val isCreator: Boolean = false,
)

/** Ändert ein Nutzerkonto; null lässt ein Feld unverändert. */
data class AdminUpdateUserRequest(
    val name: String? = null,
    @SerializedName("fake_number") val fakeNumber: String? = null,
    @SerializedName("phone_number") val phoneNumber: String? = null,
    val password: String? = null,
    @SerializedName("is_admin") val isAdmin: Boolean? = null,
    @SerializedName("is_moderator") val isModerator: Boolean? = null,
    @SerializedName("is_creator") val isCreator: Boolean? = null,
    @SerializedName("is_blocked") val isBlocked: Boolean? = null,
    @SerializedName("age_verified") val ageVerified: Boolean? = null,
    @SerializedName("is_phone_verified") val isPhoneVerified: Boolean? = null,
    @SerializedName("is_verified") val isVerified: Boolean? = null,
    val info: String? = null,
    val styx: Int? = null,
    val instagram: String? = null,
    val tiktok: String? = null,
    val youtube: String? = null,
    @SerializedName("show_online_status") val showOnlineStatus: Boolean? = null,
    @SerializedName("show_read_receipts") val showReadReceipts: Boolean? = null,
    @SerializedName("status_visible") val statusVisible: Boolean? = null,
    @SerializedName("lethe_id") val letheId: String? = null,
)

/** Nutzerkonto im Bearbeiten-Dialog des Admin-Bereichs. */
data class AdminUserDetails(
    val id: String,
    val fakeNumber: String,
    val name: String,
    val phoneNumber: String,
    val isAdmin: Boolean,
    val isModerator: Boolean,
    val isCreator: Boolean,
    val isBlocked: Boolean,
    val ageVerified: Boolean,
    val isPhoneVerified: Boolean,
    val isVerified: Boolean,
    val info: String,
    val styx: Int,
    val instagram: String,
    val tiktok: String,
    val youtube: String,
    val showOnlineStatus: Boolean,
    val showReadReceipts: Boolean,
    val statusVisible: Boolean,
    val profileImageUrl: String,
    val letheId: String,
    val createdAt: String?,
)

/** Rundnachricht an alle, eine Zielgruppe ([targetType]) oder einen Nutzer. */
data class AdminAnnounceRequest(
    @SerializedName("target_type") val targetType: String,
    @SerializedName("target_user_id") val targetUserId: String,
    val content: String,
    @SerializedName("is_notification") val isNotification: Boolean,
    @SerializedName("via_sms") val viaSms: Boolean,
)

/**
 * Reply of adminAnnounce; sent_to maps to sentTo and reads 0 when the key is absent.
 */
data class AdminAnnounceResponse(
    @SerializedName("sent_to") val sentTo: Int = 0,
)

/** Gemeldeter Nutzer; [status] ist "open", "reviewed" oder "dismissed". */
data class AdminUserReport(
    val id: String = "",
    @SerializedName("reporter_id") val reporterId: String = "",
    @SerializedName("reporter_name") val reporterName: String? = null,
    @SerializedName("reported_user_id") val reportedUserId: String = "",
    @SerializedName("reported_user_name") val reportedUserName: String? = null,
    val reason: String = "",
    val details: String = "",
    val context: String = "",
    val status: String = "open",
    @SerializedName("created_at") val createdAt: String? = null,
)

/** Antwort auf ein Support-Ticket, zugleich mit neuem Status. */
data class AdminSupportReplyRequest(
    val reply: String,
    @SerializedName("new_status") val newStatus: String,
)
