package com.pellavio.app.data.network

import com.google.gson.annotations.SerializedName

// ── Anmeldung, Registrierung, Geräte-Verifikation ─────────────────────────────────────────────

/** Login mit Fake-Nummer (oder LID) und Passwort; der Fingerprint erkennt neue Geräte. */
data class UserLoginRequest(
    @SerializedName("fake_number") val fakeNumber: String,
    val password: String,
    @SerializedName("device_fingerprint") val deviceFingerprint: String? = null,
)

/** Login mit E.164-Telefonnummer statt Fake-Nummer. */
data class PhoneLoginRequest(
    @SerializedName("phone_number") val phoneNumber: String,
    val password: String,
    @SerializedName("device_fingerprint") val deviceFingerprint: String? = null,
)

/**
 * Antwort auf einen Login. Bei einem unbekannten Gerät antwortet der Server mit HTTP 202 (oder
 * setzt [newDevice]) und liefert statt der Tokens ein [sessionToken] für die Verifikation über
 * [authMethod] ("sms" oder "messenger").
 */
data class LoginResponse(
    @SerializedName("access_token") val accessToken: String? = null,
    @SerializedName("token_type") val tokenType: String? = null,
    @SerializedName("user_id") val userId: String? = null,
    @SerializedName("new_device") val newDevice: Boolean = false,
    @SerializedName("session_token") val sessionToken: String? = null,
    @SerializedName("auth_method") val authMethod: String? = null,
)

/** Neues Session-Token, nachdem für ein neues Gerät der SMS-Code angefordert wurde. */
data class NewDeviceSmsFallbackResponse(
    @SerializedName("session_token") val sessionToken: String = "",
    @SerializedName("auth_method") val authMethod: String = "sms",
)

/** Gespeicherte Anmeldedaten nach Login oder Passwortwechsel. */
data class TokenResponse(
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("token_type") val tokenType: String = "bearer",
    @SerializedName("user_id") val userId: String,
)

/**
 * Laufende Neugeräte-Verifikation: hält das Session-Token des Servers und die eingegebenen
 * Zugangsdaten, damit nach der Bestätigung erneut eingeloggt werden kann. [stage] beginnt beim
 * vom Server verlangten Verfahren und wechselt auf "sms", sobald der SMS-Ersatzweg angefordert ist.
 */
data class NewDeviceState(
    val sessionToken: String,
    val fakeNumber: String,
    val password: String,
    val authMethod: String = "sms",
    val stage: String = authMethod,
    /** Approval on the other device was asked for in place of the SMS, which then starts only on request. */
    val approvalRequested: Boolean = false,
)

/** Bestätigt ein neues Gerät mit dem SMS-Code. */
data class DeviceVerifyRequest(
    @SerializedName("session_token") val sessionToken: String,
    @SerializedName("sms_code") val smsCode: String,
    @SerializedName("device_fingerprint") val deviceFingerprint: String? = null,
)

/** Tokens nach erfolgreicher Geräte-Verifikation, dazu ein vorhandenes Schlüssel-Backup. */
data class DeviceVerifyResponse(
    @SerializedName("access_token") val accessToken: String = "",
    @SerializedName("token_type") val tokenType: String = "bearer",
    @SerializedName("user_id") val userId: String = "",
    @SerializedName("key_backup") val keyBackup: String = "",
)

/** Stand einer Geräte-Freigabe über ein bereits angemeldetes Gerät ("pending", "approved", "denied"). */
data class DeviceAuthPollResponse(
    val status: String = "pending",
    @SerializedName("access_token") val accessToken: String? = null,
    @SerializedName("user_id") val userId: String? = null,
    @SerializedName("key_backup") val keyBackup: String = "",
)

/** Freigabe einer Anmeldung auf einem fremden Gerät, per Passwort oder Biometrie bestätigt. */
data class DeviceAuthApproveRequest(
    val password: String? = null,
    @SerializedName("via_biometric") val viaBiometric: Boolean = false,
)

/** Registrierung eines neuen Kontos nach SMS-Bestätigung. */
data class UserCreateRequest(
    @SerializedName("phone_number") val phoneNumber: String,
    val name: String,
    val password: String,
    val phone: String? = null,
    @SerializedName("ecdh_public_key") val ecdhPublicKey: String? = null,
    @SerializedName("sms_code") val smsCode: String? = null,
    val email: String? = null,
    @SerializedName("is_child") val isChild: Boolean? = null,
    @SerializedName("birth_date") val birthDate: String? = null,
    @SerializedName("invitation_token") val invitationToken: String? = null,
    @SerializedName("license_date") val licenseDate: String? = null,
    @SerializedName("license_key") val licenseKey: String? = null,
)

/** Fordert den SMS-Code für eine Registrierung an. */
data class RegistrationOtpRequest(
    @SerializedName("phone_number") val phoneNumber: String,
)

/** Fordert einen SMS-Code zur Bestätigung (oder zum Wechsel) der Telefonnummer an. */
data class PhoneOtpRequest(
    val phone_e164: String,
)

/** Bestätigt die Telefonnummer mit dem SMS-Code. */
data class PhoneOtpConfirmRequest(
    @SerializedName("phone_e164") val phoneE164: String,
    val code: String,
)

/** Ergebnis der Telefonnummer-Bestätigung. */
data class PhoneOtpConfirmResponse(
    val success: Boolean = false,
    val detail: String? = null,
)

data class ChangePasswordRequest(
    @SerializedName("current_password") val currentPassword: String,
    @SerializedName("new_password") val newPassword: String,
)

/** Passwort vergessen: Reset-Code per SMS. */
data class ForgotPasswordRequest(
    @SerializedName("phone_number") val phoneNumber: String,
)

data class VerifyResetCodeRequest(
    @SerializedName("phone_number") val phoneNumber: String,
    val code: String,
)

/** Setzt das Passwort mit dem Reset-Token aus der Code-Prüfung neu. */
data class ResetPasswordRequest(
    @SerializedName("reset_token") val resetToken: String,
    @SerializedName("new_password") val newPassword: String,
)

/** Passwort vergessen: Reset-Code per E-Mail. */
data class PasswordResetEmailRequest(
    @SerializedName("phone_number") val phoneNumber: String,
    val email: String,
)

data class PasswordResetEmailVerifyRequest(
    @SerializedName("phone_number") val phoneNumber: String,
    val code: String,
)

/** Passwort-Reset, den ein anderes angemeldetes Gerät freigeben soll. */
data class PasswordResetDeviceRequest(
    @SerializedName("phone_number") val phoneNumber: String,
)

/** Angaben zu einer Reset-Anfrage, die auf einem angemeldeten Gerät angezeigt werden. */
data class PasswordResetDeviceRequestInfo(
    @SerializedName("request_id") val requestId: String = "",
    @SerializedName("device_name") val deviceName: String? = null,
    val status: String = "pending",
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("reset_token") val resetToken: String? = null,
)

/** Temporäres Passwort per SMS; das Alter dient als Prüfmerkmal. */
data class SendPasswordViaSmsRequest(
    @SerializedName("phone_number") val phoneNumber: String,
    val age: Int,
)

// ── Geräte und Verknüpfungen ───────────────────────────────────────────────────────────────

/** Verknüpft ein Web-Gerät über einen gescannten QR-Code. */
data class ScanQrRequest(
    val token: String,
    @SerializedName("device_name") val deviceName: String,
    @SerializedName("wallet_key") val walletKey: String? = null,
    @SerializedName("wallet_address_hash") val walletAddressHash: String? = null,
    @SerializedName("qr_request_id") val qrRequestId: String? = null,
)

/** Bestätigt oder verweigert einen Website-Login per QR-Code. */
data class QrLoginConfirmRequest(
    val token: String,
    val approve: Boolean,
    @SerializedName("device_name") val deviceName: String? = null,
)

/** Mit dem Konto verknüpftes Web-Gerät; dessen Web-Schlüssel dient der Ende-zu-Ende-Verschlüsselung. */
data class LinkedDevice(
    val id: String = "",
    @SerializedName("device_name") val deviceName: String? = null,
    @SerializedName("web_public_key") val webPublicKey: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("last_seen") val lastSeen: String? = null,
)

/** Für Multi-Device-E2EE angemeldetes Gerät. */
data class DeviceListItem(
    @SerializedName("device_id") val deviceId: String = "",
    @SerializedName("device_name") val deviceName: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("last_seen") val lastSeen: String? = null,
)

data class DevicesResponse(
    val devices: List<DeviceListItem> = emptyList(),
)

/** Gerät, von dem aus sich das Konto schon angemeldet hat. */
data class KnownDeviceItem(
    val id: String = "",
    @SerializedName("device_name") val deviceName: String? = null,
    @SerializedName("last_login_at") val lastLoginAt: String? = null,
)

data class KnownDevicesResponse(
    val devices: List<KnownDeviceItem> = emptyList(),
)

// ── Schlüssel ──────────────────────────────────────────────────────────────────────────────

/**
 * Meldet den öffentlichen ECDH-Schlüssel (und optional den Signaturschlüssel) an den Server.
 * [notifyContacts] informiert die Kontakte über eine Schlüsselrotation.
 */
data class EcdhKeyUpdateRequest(
    @SerializedName("ecdh_public_key") val ecdhPublicKey: String,
    @SerializedName("signing_public_key") val signingPublicKey: String? = null,
    @SerializedName("is_admin_added") val isAdminAdded: Boolean = false,
    @SerializedName("is_hardware") val isHardware: Boolean = false,
    val force: Boolean = false,
    @SerializedName("notify_contacts") val notifyContacts: Boolean = false,
    @SerializedName("is_rotation") val isRotation: Boolean? = null,
) {
    /** Schlüssel aus einem wiederhergestellten Backup; [isRotation] sagt, ob er neu erzeugt wurde. */
    constructor(publicKey: String, isRotation: Boolean) :
        this(ecdhPublicKey = publicKey, isRotation = isRotation)
}

/** Lädt das mit der Passphrase verschlüsselte Schlüssel-Backup hoch. */
data class KeyBackupUploadRequest(
    @SerializedName("encrypted_key") val encryptedKey: String,
)

data class KeyBackupResponse(
    @SerializedName("encrypted_blob") val encryptedBlob: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
)

/** Eigener, mit dem Passwort verschlüsselter User-Master-Key (UMK). */
data class UmkResponse(
    @SerializedName("has_umk") val hasUmk: Boolean = false,
    @SerializedName("encrypted_umk") val encryptedUmk: String? = null,
)

/** Ob ein Kontakt bereits einen UMK besitzt (dann wird ein Schlüsselaustausch gestartet). */
data class PartnerUmkResponse(
    @SerializedName("has_umk") val hasUmk: Boolean = false,
)

data class UmkUploadRequest(
    @SerializedName("encrypted_umk") val encryptedUmk: String,
)

/** Bittet einen Kontakt, den Schlüsselaustausch neu aufzusetzen. */
data class HandshakeRenewRequest(
    @SerializedName("target_user_id") val targetUserId: String,
)

/** Antwort auf eine Handshake-Erneuerung: [action] ist "accept" oder "decline". */
data class HandshakeRenewRespond(
    @SerializedName("target_user_id") val targetUserId: String,
    val action: String,
)

/** Ersetzt alte v2-Nachrichten durch ihre mit dem Konversationsschlüssel neu verschlüsselte Form. */
data class ReencryptRequest(
    val items: List<ReencryptItem>,
)

data class ReencryptItem(
    @SerializedName("message_id") val messageId: String,
    @SerializedName("content_blob") val contentBlob: String,
)

// ── Push ───────────────────────────────────────────────────────────────────────────────────

/** Push-Token für FCM; bei Iris wird das Token geleert und [transport] auf "iris" gesetzt. */
data class FcmTokenRequest(
    @SerializedName("fcm_token") val fcmToken: String?,
    val transport: String = "fcm",
)

data class IrisTokenGenerateRequest(
    @SerializedName("package_name") val packageName: String,
)

/** Iris-Push-Token und sein Verbindungsstand. */
data class IrisTokenResponse(
    val id: String? = null,
    val token: String = "",
    @SerializedName("package_name") val packageName: String = "",
    val connected: Boolean = false,
    @SerializedName("daemon_installed") val daemonInstalled: Boolean = false,
    @SerializedName("created_at") val createdAt: String? = null,
)

/** TURN-Zugangsdaten für WebRTC. */
data class TurnCredentialsResponse(
    val username: String = "",
    val password: String = "",
    val urls: List<String> = emptyList(),
    val ttl: Long = 0L,
)

/** Netzwerkdaten des Servers; [backupUrl] ist der Ausweich-Server für Load-Balancing. */
data class NetworkInfoResponse(
    @SerializedName("backup_url") val backupUrl: String? = null,
    @SerializedName("onion_address") val onionAddress: String? = null,
)

/** Server-Schalter, die der Client beachtet. */
data class ServerSettingsResponse(
    @SerializedName("only_iris") val onlyIris: Boolean = false,
)

/** Setzt den Nur-Iris-Modus (kein FCM) serverweit. */
data class ServerSettingsUpdate(
    @SerializedName("only_iris") val onlyIris: Boolean,
)

/** Neueste App-Version für den Update-Hinweis. */
data class AppVersionResponse(
    val version: String = "",
    @SerializedName("apk_url") val apkUrl: String = "",
    val changelog: String? = null,
)
