/*
 * Declares each server endpoint as a Retrofit suspend function, grouped by feature. Retrofit
 * builds the request from the annotations. @Path values are URL-encoded into the path, @Query
 * values become query parameters, and a null query value is left out. @Body is serialized as JSON,
 * and @Part or @Field values form multipart or form bodies, again skipping nulls. Every function
 * except getNetworkInfo returns Response<T>, so a 4xx or 5xx status does not throw; the caller
 * checks isSuccessful and reads body() or errorBody(). Connection failures still throw from the
 * suspended call. Kotlin default arguments are filled in before Retrofit sees the call.
 */
package com.pellavio.app.data.network

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * REST-Schnittstelle des Lethe-Servers (Retrofit, Gson). Die Basis-URL setzt das NetworkModule;
 * das Session-Token hängt dessen OkHttp-Client an. Einige Admin- und Chat-Aufrufe übergeben es
 * zusätzlich ausdrücklich als `Authorization: Bearer …`.
 *
 * JSON-Felder heißen in snake_case (siehe die DTOs). Aufrufe mit `Response<Unit>` werten nur den
 * Statuscode aus; Uploads antworten mit `{"url": "/media/…"}` (relativ zum Server).
 */
interface ApiService {

    // ── Anmeldung und Registrierung ────────────────────────────────────────────────────────

    /** Login; HTTP 202 (oder `new_device`) heißt: neues Gerät, erst verifizieren. */
    @POST("auth/login")
    suspend fun login(@Body request: UserLoginRequest): Response<LoginResponse>

    /**
     * Phone-number sign-in; its reply uses the same LoginResponse type as login, so one result
     * handler can serve both.
     */
    @POST("auth/login/phone")
    suspend fun loginWithPhone(@Body request: PhoneLoginRequest): Response<LoginResponse>

    /** Fordert für ein neues Gerät statt der Messenger-Freigabe einen SMS-Code an. */
    @POST("auth/login/sms-fallback")
    suspend fun requestNewDeviceSmsFallback(@Body request: UserLoginRequest): Response<NewDeviceSmsFallbackResponse>

    /**
     * Posts a DeviceVerifyRequest; a rejected verification comes back as a non-2xx Response, not
     * as an exception.
     */
    @POST("auth/devices/verify")
    suspend fun verifyDevice(@Body request: DeviceVerifyRequest): Response<DeviceVerifyResponse>

    /** Stand der Messenger-Freigabe eines neuen Geräts (Aufruf über MainViewModel.pollNewDeviceMessengerAuth). */
    @GET("auth/device-auth/poll")
    suspend fun pollDeviceAuth(@Query("session_token") sessionToken: String): Response<DeviceAuthPollResponse>

    /** Gibt auf diesem Gerät die Anmeldung eines anderen Geräts frei. */
    @POST("auth/device-auth/{requestId}/approve")
    suspend fun approveDeviceAuthRequest(
        @Path("requestId") requestId: String,
        @Body request: DeviceAuthApproveRequest,
    ): Response<Map<String, String>>

    /**
     * Unlike changePassword, registration returns no body the client reads; a 2xx status is the
     * whole result.
     */
    @POST("auth/register")
    suspend fun register(@Body request: UserCreateRequest): Response<Unit>

    /**
     * The reply is typed as a string map. With Gson's default adapters, numbers and booleans in it
     * arrive as their text, and a nested object or array would fail to parse.
     */
    @POST("auth/register/otp")
    suspend fun sendRegistrationOtp(@Body request: RegistrationOtpRequest): Response<Map<String, String>>

    /**
     * Returns a TokenResponse body, unlike the reset calls further down, which return nothing the
     * client reads.
     */
    @POST("auth/password/change")
    suspend fun changePassword(@Body request: ChangePasswordRequest): Response<TokenResponse>

    /**
     * Starts the SMS reset path: verifyResetCode then trades the received code for a reset_token,
     * which resetPasswordWithToken accepts.
     */
    @POST("auth/password/forgot")
    suspend fun sendPasswordResetSms(@Body request: ForgotPasswordRequest): Response<Unit>

    /** Prüft den SMS-Code; liefert `{"reset_token": …}`. */
    @POST("auth/password/verify-code")
    suspend fun verifyResetCode(@Body request: VerifyResetCodeRequest): Response<Map<String, Any?>>

    /**
     * End point of the reset paths: verifyResetCode, verifyPasswordResetEmailCode and
     * verifyRecoveryKey each hand out a reset_token, and the ResetPasswordRequest posted here is
     * where such a token goes.
     */
    @POST("auth/password/reset")
    suspend fun resetPasswordWithToken(@Body request: ResetPasswordRequest): Response<Unit>

    /** Liefert `{"status": "sent", "masked_email": …}`. */
    @POST("auth/password/reset-email")
    suspend fun requestPasswordResetEmail(@Body request: PasswordResetEmailRequest): Response<Map<String, String>>

    /** Prüft den E-Mail-Code; liefert `{"reset_token": …}`. */
    @POST("auth/password/reset-email/verify")
    suspend fun verifyPasswordResetEmailCode(@Body request: PasswordResetEmailVerifyRequest): Response<Map<String, Any?>>

    /** Bittet die angemeldeten Geräte um Freigabe eines Resets; liefert `{"request_id": …}`. */
    @POST("auth/password/reset-device")
    suspend fun requestPasswordResetDevice(@Body request: PasswordResetDeviceRequest): Response<Map<String, Any?>>

    /**
     * Looks up the request by the request_id that requestPasswordResetDevice returned;
     * approvePasswordResetDeviceRequest takes the same id.
     */
    @GET("auth/password/reset-device/{requestId}")
    suspend fun getPasswordResetDeviceRequest(@Path("requestId") requestId: String): Response<PasswordResetDeviceRequestInfo>

    /**
     * Sends no body; the {requestId} segment alone names the request to approve.
     */
    @POST("auth/password/reset-device/{requestId}/approve")
    suspend fun approvePasswordResetDeviceRequest(@Path("requestId") requestId: String): Response<Unit>

    /** Sicherheitsfrage zu einem Wiederherstellungsvorgang: `{"question": …}`. */
    @GET("auth/recovery/{requestId}/question")
    suspend fun getRecoveryQuestion(@Path("requestId") requestId: String): Response<Map<String, Any?>>

    /**
     * Prüft Wiederherstellungsschlüssel und ggf. Antwort:
     * `{"phone_number", "recovery_key", "answer"?}` → `{"reset_token": …}`.
     */
    @POST("auth/recovery/verify")
    suspend fun verifyRecoveryKey(@Body body: Map<String, String>): Response<Map<String, Any?>>

    /**
     * Posts a SendPasswordViaSmsRequest; the reply body is discarded, so no password reaches the
     * client through this call.
     */
    @POST("auth/password/temp-sms")
    suspend fun sendTempPasswordViaSms(@Body request: SendPasswordViaSmsRequest): Response<Unit>

    /**
     * Requests the code that confirmPhoneOtp later posts back; only the status tells whether
     * sending was accepted.
     */
    @POST("auth/phone/otp")
    suspend fun sendPhoneOtp(@Body request: PhoneOtpRequest): Response<Unit>

    /**
     * Second half of the phone check; unlike sendPhoneOtp, it parses a PhoneOtpConfirmResponse
     * body.
     */
    @POST("auth/phone/confirm")
    suspend fun confirmPhoneOtp(@Body request: PhoneOtpConfirmRequest): Response<PhoneOtpConfirmResponse>

    /** Verknüpft ein Web-Gerät per QR-Code. */
    @POST("auth/qr/scan")
    suspend fun scanQrCode(@Body request: ScanQrRequest): Response<Unit>

    /** Angaben zu einem Wallet-Schlüssel aus dem QR-Code: `{"wallet_address_hash", "qr_request_id"}`. */
    @GET("auth/qr/details")
    suspend fun getQrDetails(@Query("wallet_key") walletKey: String): Response<Map<String, Any?>>

    /**
     * Completes the QR flow whose getQrDetails reply carries a qr_request_id; the outcome is read
     * only from the status code.
     */
    @POST("auth/qr/confirm")
    suspend fun confirmQrLogin(@Body request: QrLoginConfirmRequest): Response<Unit>

    // ── Eigenes Konto ──────────────────────────────────────────────────────────────────────

    @GET("users/me")
    suspend fun getMe(): Response<UserMeResponse>

    /**
     * PATCH with an UpdateProfileRequest; Gson by default drops null properties from the JSON, so
     * unset fields are not sent at all.
     */
    @PATCH("users/me")
    suspend fun updateProfile(@Body request: UpdateProfileRequest): Response<UpdateProfileResponse>

    /**
     * No path id and no body: which account is deleted follows from the credentials the request
     * carries.
     */
    @DELETE("users/me")
    suspend fun deleteAccount(): Response<Unit>

    @Multipart
    @POST("users/{userId}/profile-image")
    suspend fun uploadProfileImage(
        @Path("userId") userId: String,
        @Part file: MultipartBody.Part,
    ): Response<Map<String, String>>

    /**
     * This PUT and the two below each send one small settings object as JSON to its own users/me
     * path and read only the status.
     */
    @PUT("users/me/privacy")
    suspend fun updatePrivacySettings(@Body request: PrivacySettingsRequest): Response<Unit>

    @PUT("users/me/status-permitted")
    suspend fun updateStatusPermitted(@Body request: StatusPermittedRequest): Response<Unit>

    @PUT("users/me/p2p")
    suspend fun updateP2pSetting(@Body request: P2pSettingRequest): Response<Unit>

    /** Setzt den Besetzt-Status während eines Anrufs: `{"is_busy": true|false}`. */
    @PUT("users/me/busy")
    suspend fun setBusy(@Body body: Map<String, Boolean>): Response<Unit>

    /**
     * Reads the same users/me/animation resource that setAnimationState writes, with a separate
     * response type.
     */
    @GET("users/me/animation")
    suspend fun getAnimationState(): Response<AnimationStateResponse>

    @PUT("users/me/animation")
    suspend fun setAnimationState(@Body request: AnimationStateRequest): Response<Unit>

    /**
     * Multipart with the file part and a birthdate text part; Retrofit sends the birthdate
     * RequestBody with whatever media type the caller gave it.
     */
    @Multipart
    @POST("users/me/age-verification")
    suspend fun verifyAge(
        @Part file: MultipartBody.Part,
        @Part("birthdate") birthdate: RequestBody,
    ): Response<AgeVerificationResponse>

    /** Kauft den Verifizierungshaken für 5000 Styx (402 bei zu wenig Styx). */
    @POST("users/me/verification/buy")
    suspend fun buyVerification(): Response<Unit>

    /** Liefert `{"remaining": n, "styx": n}`. */
    @GET("users/me/stealth-screenshots")
    suspend fun getStealthScreenshots(): Response<Map<String, Any?>>

    /** Kauft Stealth-Screenshots für 1000 Styx; liefert `{"remaining": n, "styx": n}`. */
    @POST("users/me/stealth-screenshots/buy")
    suspend fun buyStealthScreenshots(): Response<Map<String, Any?>>

    /**
     * Status of one user, with the id placed in the path.
     */
    @GET("users/{userId}/status")
    suspend fun getUserStatus(@Path("userId") userId: String): Response<UserStatusResponse>

    /**
     * Looks a user up by number through the phone query parameter rather than a path segment,
     * returning the same UserResponse type as getUserProfile.
     */
    @GET("users/by-phone")
    suspend fun getUserByPhone(@Query("phone") phoneE164: String): Response<UserResponse>

    /** Öffentliches Profil eines Nutzers (Aufruf über MainViewModel.getUserProfile). */
    @GET("users/{userId}")
    suspend fun getUserProfile(@Path("userId") userId: String): Response<UserResponse>

    /**
     * Reads the server's AppVersionResponse; with no parameters, the same URL is requested every
     * time.
     */
    @GET("app/version")
    suspend fun getAppVersion(): Response<AppVersionResponse>

    /** Netzwerkdaten (Backup-Server); wirft bei einem HTTP-Fehler. */
    @GET("network/info")
    suspend fun getNetworkInfo(): NetworkInfoResponse

    /**
     * Read side of the server settings; the admin call updateServerSettings writes them with a
     * ServerSettingsUpdate body.
     */
    @GET("server/settings")
    suspend fun getServerSettings(): Response<ServerSettingsResponse>

    /** GIPHY-Schlüssel für den GIF-Picker: `{"api_key": …}`. */
    @GET("giphy/key")
    suspend fun getGiphyKey(): Response<Map<String, Any?>>

    /**
     * Fetches TURN credentials as a TurnCredentialsResponse on each call; nothing in this
     * interface caches them.
     */
    @GET("turn/credentials")
    suspend fun getTurnCredentials(): Response<TurnCredentialsResponse>

    // ── Schlüssel ──────────────────────────────────────────────────────────────────────────

    @PUT("keys/ecdh")
    suspend fun updateEcdhKey(@Body request: EcdhKeyUpdateRequest): Response<Unit>

    /** Öffentlicher ECDH- und Signaturschlüssel als Formularfelder. */
    @FormUrlEncoded
    @PUT("keys/public")
    suspend fun updatePublicKey(
        @Field("public_key") publicKey: String?,
        @Field("signing_public_key") signingPublicKey: String?,
    ): Response<Unit>

    /**
     * Read side of the key backup that uploadKeyBackup writes with a KeyBackupUploadRequest.
     */
    @GET("keys/backup")
    suspend fun getKeyBackup(): Response<KeyBackupResponse>

    /**
     * PUT counterpart of getKeyBackup; only the status is read.
     */
    @PUT("keys/backup")
    suspend fun uploadKeyBackup(@Body request: KeyBackupUploadRequest): Response<Unit>

    /**
     * Reads the UMK at keys/umk without an id; getPartnerUmk reads a contact's, and uploadUmk
     * writes to this same path.
     */
    @GET("keys/umk")
    suspend fun getUmk(): Response<UmkResponse>

    @PUT("keys/umk")
    suspend fun uploadUmk(@Body request: UmkUploadRequest): Response<Unit>

    /**
     * Same resource as getUmk but for the contact named in the path, parsed into a
     * PartnerUmkResponse.
     */
    @GET("keys/umk/{contactId}")
    suspend fun getPartnerUmk(@Path("contactId") contactId: String): Response<PartnerUmkResponse>

    /**
     * Starts a handshake renewal; the reply is an untyped map, so the caller picks its keys out by
     * name.
     */
    @POST("keys/handshake/renew")
    suspend fun requestHandshakeRenew(@Body request: HandshakeRenewRequest): Response<Map<String, Any?>>

    /**
     * Answer side of the renewal that requestHandshakeRenew starts, with its own
     * HandshakeRenewRespond body.
     */
    @POST("keys/handshake/respond")
    suspend fun respondHandshakeRenew(@Body request: HandshakeRenewRespond): Response<Unit>

    /**
     * Posts a ReencryptRequest; only the status code tells whether the server accepted it.
     */
    @POST("messages/reencrypt")
    suspend fun reencryptMessages(@Body request: ReencryptRequest): Response<Unit>

    // ── Geräte ─────────────────────────────────────────────────────────────────────────────

    @GET("devices/linked")
    suspend fun getLinkedDevices(): Response<List<LinkedDevice>>

    /**
     * Deletes from the list getLinkedDevices returns. The devices and devices/known lists have
     * their own delete paths, so an id goes to the path of the list it came from.
     */
    @DELETE("devices/linked/{deviceId}")
    suspend fun removeLinkedDevice(@Path("deviceId") deviceId: String): Response<Unit>

    /** Für Multi-Device-E2EE angemeldete Geräte. */
    @GET("devices")
    suspend fun getDevices(): Response<DevicesResponse>

    /**
     * Delete counterpart of getDevices.
     */
    @DELETE("devices/{deviceId}")
    suspend fun removeDevice(@Path("deviceId") deviceId: String): Response<Unit>

    /**
     * Third device list, separate from linked devices and from the devices list.
     */
    @GET("devices/known")
    suspend fun getKnownDevices(): Response<KnownDevicesResponse>

    /**
     * Delete counterpart of getKnownDevices.
     */
    @DELETE("devices/known/{deviceId}")
    suspend fun removeKnownDevice(@Path("deviceId") deviceId: String): Response<Unit>

    // ── Push ───────────────────────────────────────────────────────────────────────────────

    @PUT("push/fcm-token")
    suspend fun updateFcmToken(@Body request: FcmTokenRequest): Response<Unit>

    /**
     * Creates a token from an IrisTokenGenerateRequest and returns it in the same
     * IrisTokenResponse shape that listIrisTokens returns as a list.
     */
    @POST("push/iris-tokens")
    suspend fun createIrisToken(@Body request: IrisTokenGenerateRequest): Response<IrisTokenResponse>

    /**
     * All tokens as IrisTokenResponse items; their ids feed revokeIrisToken.
     */
    @GET("push/iris-tokens")
    suspend fun listIrisTokens(): Response<List<IrisTokenResponse>>

    /**
     * Revokes by the tokenId of an IrisTokenResponse.
     */
    @DELETE("push/iris-tokens/{tokenId}")
    suspend fun revokeIrisToken(@Path("tokenId") tokenId: String): Response<Unit>

    // ── Kontakte ───────────────────────────────────────────────────────────────────────────

    @GET("contacts")
    suspend fun getContacts(): Response<List<ContactItemResponse>>

    /** Liefert `{"status": "sent"|"reconnected"|"anonymous_started", "partner_id"?, "partner_lethe_id"?}`. */
    @POST("contacts")
    suspend fun addContact(@Body request: AddContactRequest): Response<Map<String, Any?>>

    /**
     * The path takes the partner's id, not an id of the contact entry itself.
     */
    @DELETE("contacts/{partnerId}")
    suspend fun deleteContactByPartner(@Path("partnerId") partnerId: String): Response<Unit>

    /**
     * Incoming contact requests; respondToContactRequest answers one of them.
     */
    @GET("contacts/pending")
    suspend fun getPendingContacts(): Response<List<PendingContactResponse>>

    /**
     * Accepts or declines through the ContactResponseAction body; any identification of the
     * request travels in that body, since the path has none.
     */
    @POST("contacts/respond")
    suspend fun respondToContactRequest(@Body request: ContactResponseAction): Response<Unit>

    /** Gleicht Telefonnummern ab: `{"phone_numbers": [...]}`. */
    @POST("contacts/lookup")
    suspend fun lookupPhoneContacts(@Body body: Map<String, @JvmSuppressWildcards List<String>>): Response<PhoneLookupResponse>

    /**
     * Blocked users; unblockUser removes one of them.
     */
    @GET("blocks")
    suspend fun getBlockedUsers(): Response<List<BlockedUserResponse>>

    /**
     * Unblocks through a POST body rather than a DELETE on a path id.
     */
    @POST("blocks/unblock")
    suspend fun unblockUser(@Body request: UnblockRequest): Response<Unit>

    /**
     * Posts a ReportUserRequest and reads only the status.
     */
    @POST("reports")
    suspend fun reportUser(@Body request: ReportUserRequest): Response<Unit>

    /** Erzeugt einen persönlichen Einladungslink: `{"url": …}`. */
    @POST("invites")
    suspend fun createInviteLink(): Response<Map<String, Any?>>

    /**
     * The invite token goes into the path and is URL-encoded; the RedeemInviteResponse describes
     * the outcome.
     */
    @POST("invites/{token}/redeem")
    suspend fun redeemInvite(@Path("token") token: String): Response<RedeemInviteResponse>

    /**
     * Search text goes out as the q parameter, encoded by Retrofit, so the caller passes it
     * unescaped.
     */
    @GET("bots/search")
    suspend fun searchBots(@Query("q") query: String): Response<List<BotPublicResponse>>

    /**
     * Opens a chat with the bot whose fake number is in the path, for instance one found by
     * searchBots.
     */
    @POST("bots/{botFakeNumber}/chat")
    suspend fun startBotChat(@Path("botFakeNumber") botFakeNumber: String): Response<BotChatResponse>

    // ── Chats und Medien ───────────────────────────────────────────────────────────────────

    /** Lädt ein Medium hoch; [type] ("image", "video", "audio", "document" …) wählt den Ordner. */
    @Multipart
    @POST("media")
    suspend fun uploadMedia(
        @Part("type") type: RequestBody,
        @Part file: MultipartBody.Part,
    ): Response<Map<String, String>>

    /** Nachrichten eines Einzelchats, neueste zuerst; mit [before] die ältere Seite davor. */
    @GET("chats/{chatId}/messages")
    suspend fun getMessages(
        @Path("chatId") chatId: String,
        @Query("limit") limit: Int,
        @Query("before") before: String? = null,
    ): Response<List<MessageItemResponse>>

    /** Ältere Medien eines Chats, neueste zuerst, vor der Nachricht [before]. */
    @GET("chats/{chatId}/media")
    suspend fun getChatMedia(
        @Path("chatId") chatId: String,
        @Query("limit") limit: Int,
        @Query("before") before: String? = null,
    ): Response<List<MessageItemResponse>>

    /** Setzt serverseitig eine Leer-Markierung, ältere Nachrichten werden nicht mehr geliefert. */
    @POST("chats/{chatId}/clear")
    suspend fun clearChatMessagesOnServer(@Path("chatId") chatId: String): Response<Unit>

    /**
     * Marks the message in the path as notified; the id is the only input.
     */
    @POST("messages/{messageId}/notified")
    suspend fun markMessageNotified(@Path("messageId") messageId: String): Response<Unit>

    @GET("messages/scheduled")
    suspend fun getScheduledMessages(@Header("Authorization") authorization: String): Response<List<ScheduledMessageItem>>

    /**
     * Returns the created ScheduledMessageItem, the same type getScheduledMessages lists.
     */
    @POST("messages/scheduled")
    suspend fun scheduleMessage(
        @Header("Authorization") authorization: String,
        @Body request: ScheduleMessageRequest,
    ): Response<ScheduledMessageItem>

    /**
     * The id is that of a ScheduledMessageItem; the header is passed as in getScheduledMessages.
     */
    @DELETE("messages/scheduled/{id}")
    suspend fun cancelScheduledMessage(
        @Header("Authorization") authorization: String,
        @Path("id") id: String,
    ): Response<Unit>

    /**
     * Creates a poll from a PollCreate and returns it as PollResponse, the same shape getPoll
     * reads.
     */
    @POST("polls")
    suspend fun createPoll(@Body request: PollCreate): Response<PollResponse>

    /**
     * Reads the current poll state, which voteOnPoll changes.
     */
    @GET("polls/{pollId}")
    suspend fun getPoll(@Path("pollId") pollId: String): Response<PollResponse>

    /** Stimme abgeben (409, wenn schon abgestimmt). */
    @POST("polls/{pollId}/vote")
    suspend fun voteOnPoll(
        @Path("pollId") pollId: String,
        @Body request: PollVoteRequest,
    ): Response<Unit>

    /**
     * Unlike the url-map uploads, the reply is parsed into ThreeDFileMeta.
     */
    @Multipart
    @POST("media/3d")
    suspend fun upload3dFile(@Part file: MultipartBody.Part): Response<ThreeDFileMeta>

    /** Bezahlt eine 3D-Datei: `{"message_id": …}`. */
    @POST("media/3d/purchase")
    suspend fun purchase3DFile(@Body body: Map<String, String>): Response<PurchaseResponse>

    /**
     * Own stickers; uploadSticker adds one and deleteSticker removes one by its id.
     */
    @GET("stickers")
    suspend fun getMyStickers(): Response<List<UserStickerResponse>>

    /**
     * Returns the stored sticker as UserStickerResponse rather than a bare url map.
     */
    @Multipart
    @POST("stickers")
    suspend fun uploadSticker(@Part file: MultipartBody.Part): Response<UserStickerResponse>

    /**
     * Deletes by the stickerId of a UserStickerResponse.
     */
    @DELETE("stickers/{stickerId}")
    suspend fun deleteSticker(@Path("stickerId") stickerId: String): Response<Unit>

    /**
     * The sticker url travels as the url query parameter and is encoded by Retrofit, so the caller
     * passes it unescaped.
     */
    @GET("stickers/info")
    suspend fun getStickerInfo(@Query("url") url: String): Response<StickerInfoResponse>

    /**
     * Sichert den mit dem UMK versiegelten Klartext einer Nachricht:
     * `{"message_id", "content_blob", "group_id"?}`.
     */
    @POST("chat-backup/messages")
    suspend fun backupMessagePlaintext(@Body body: Map<String, String>): Response<Unit>

    /**
     * Posts with no body to the chat-backup purge path, the clearing counterpart of
     * backupMessagePlaintext.
     */
    @POST("chat-backup/purge")
    suspend fun purgeChatBackup(): Response<Unit>

    /**
     * Switches chat backup with a ChatBackupToggleRequest body.
     */
    @PUT("chat-backup/setting")
    suspend fun updateChatBackupSetting(@Body request: ChatBackupToggleRequest): Response<Unit>

    // ── Anrufe ─────────────────────────────────────────────────────────────────────────────

    @POST("calls/recordings/start")
    suspend fun startCallRecording(@Body request: RecordingStartRequest): Response<RecordingStartResponse>

    /**
     * Counterpart of startCallRecording, with its own RecordingStopRequest body.
     */
    @POST("calls/recordings/stop")
    suspend fun stopCallRecording(@Body request: RecordingStopRequest): Response<Unit>

    /**
     * Lists recordings as CallRecordingResponse entries.
     */
    @GET("calls/recordings")
    suspend fun listCallRecordings(): Response<List<CallRecordingResponse>>

    // ── Gemeinsam hören ────────────────────────────────────────────────────────────────────

    @GET("listen-together/{chatId}/playlist")
    suspend fun getListenTogetherPlaylist(@Path("chatId") chatId: String): Response<ListenTogetherPlaylistResponse>

    /**
     * PUT stores the playlist for the chat in the path, the same resource
     * getListenTogetherPlaylist reads.
     */
    @PUT("listen-together/{chatId}/playlist")
    suspend fun saveListenTogetherPlaylist(
        @Path("chatId") chatId: String,
        @Body request: SavePlaylistRequest,
    ): Response<Unit>

    /**
     * Keyed by partnerId, while the playlist and track calls use a chatId.
     */
    @GET("listen-together/{partnerId}/session")
    suspend fun getListenTogetherSession(@Path("partnerId") partnerId: String): Response<ListenTogetherSessionResponse>

    /**
     * Uploads one track for the chat in the path; the reply is a string map.
     */
    @Multipart
    @POST("listen-together/{chatId}/tracks")
    suspend fun uploadListenTogetherTrack(
        @Path("chatId") chatId: String,
        @Part file: MultipartBody.Part,
    ): Response<Map<String, String>>

    // ── Gruppen ────────────────────────────────────────────────────────────────────────────

    @GET("groups")
    suspend fun getGroups(): Response<List<GroupResponse>>

    /**
     * Returns the created GroupResponse, the same type getGroups lists.
     */
    @POST("groups")
    suspend fun createGroup(@Body request: GroupCreateRequest): Response<GroupResponse>

    /**
     * PATCH returns no group, unlike createGroup, so the caller gets no updated copy from this
     * reply.
     */
    @PATCH("groups/{groupId}")
    suspend fun updateGroup(
        @Path("groupId") groupId: String,
        @Body request: GroupUpdateRequest,
    ): Response<Unit>

    /**
     * Image part for the group in the path; the reply is a string map.
     */
    @Multipart
    @POST("groups/{groupId}/image")
    suspend fun uploadGroupImage(
        @Path("groupId") groupId: String,
        @Part file: MultipartBody.Part,
    ): Response<Map<String, String>>

    /** Meldet, dass die Sender-Keys der Gruppe verteilt sind. */
    @POST("groups/{groupId}/ready")
    suspend fun markGroupReady(@Path("groupId") groupId: String): Response<Unit>

    /**
     * Member list as GroupMemberInfo entries; addGroupMembers, removeGroupMember and
     * setGroupMemberRole change it.
     */
    @GET("groups/{groupId}/members")
    suspend fun getGroupMembers(@Path("groupId") groupId: String): Response<List<GroupMemberInfo>>

    /**
     * Adds the members listed in the AddMembersRequest body in one call.
     */
    @POST("groups/{groupId}/members")
    suspend fun addGroupMembers(
        @Path("groupId") groupId: String,
        @Body request: AddMembersRequest,
    ): Response<Unit>

    /** Entfernt ein Mitglied; mit der eigenen ID heißt das: Gruppe verlassen. */
    @DELETE("groups/{groupId}/members/{userId}")
    suspend fun removeGroupMember(
        @Path("groupId") groupId: String,
        @Path("userId") userId: String,
    ): Response<Unit>

    /**
     * Both ids go into the path; the new role travels in SetMemberRoleRequest.
     */
    @PUT("groups/{groupId}/members/{userId}/role")
    suspend fun setGroupMemberRole(
        @Path("groupId") groupId: String,
        @Path("userId") userId: String,
        @Body request: SetMemberRoleRequest,
    ): Response<Unit>

    /** Nachrichten einer Gruppe, neueste zuerst; mit [before] die ältere Seite davor. */
    @GET("groups/{groupId}/messages")
    suspend fun getGroupMessages(
        @Path("groupId") groupId: String,
        @Query("limit") limit: Int,
        @Query("before") before: String? = null,
    ): Response<List<MessageItemResponse>>

    /**
     * Paged like getChatMedia but for a group: a null before leaves the parameter out and fetches
     * the newest page.
     */
    @GET("groups/{groupId}/media")
    suspend fun getGroupChatMedia(
        @Path("groupId") groupId: String,
        @Query("limit") limit: Int,
        @Query("before") before: String? = null,
    ): Response<List<MessageItemResponse>>

    /**
     * Group counterpart of clearChatMessagesOnServer.
     */
    @POST("groups/{groupId}/clear")
    suspend fun clearGroupChatMessagesOnServer(@Path("groupId") groupId: String): Response<Unit>

    /**
     * Read receipts for one group message, needing both the group and the message id.
     */
    @GET("groups/{groupId}/messages/{messageId}/reads")
    suspend fun getGroupMessageReads(
        @Path("groupId") groupId: String,
        @Path("messageId") messageId: String,
    ): Response<List<GroupMessageReadEntry>>

    /**
     * GET on the same path that recordGroupMediaView posts to: this lists views, that one adds
     * one.
     */
    @GET("groups/{groupId}/messages/{messageId}/views")
    suspend fun getGroupMediaViews(
        @Path("groupId") groupId: String,
        @Path("messageId") messageId: String,
    ): Response<List<GroupMediaViewEntry>>

    /**
     * No body; the two path ids name the message whose view is recorded.
     */
    @POST("groups/{groupId}/messages/{messageId}/views")
    suspend fun recordGroupMediaView(
        @Path("groupId") groupId: String,
        @Path("messageId") messageId: String,
    ): Response<Unit>

    /**
     * Appointments of one group; createGroupAppointment adds one.
     */
    @GET("groups/{groupId}/appointments")
    suspend fun getGroupAppointments(@Path("groupId") groupId: String): Response<List<GroupAppointmentResponse>>

    /**
     * Returns the created appointment in the same GroupAppointmentResponse shape.
     */
    @POST("groups/{groupId}/appointments")
    suspend fun createGroupAppointment(
        @Path("groupId") groupId: String,
        @Body request: GroupAppointmentCreateRequest,
    ): Response<GroupAppointmentResponse>

    /**
     * Appointments are read by their own id here, without the group id in the path.
     */
    @GET("appointments/{appointmentId}")
    suspend fun getGroupAppointment(@Path("appointmentId") appointmentId: String): Response<GroupAppointmentResponse>

    /**
     * This call and the three below each return the updated GroupAppointmentResponse, so the
     * caller can replace its copy from the reply without another GET.
     */
    @POST("appointments/{appointmentId}/vote")
    suspend fun voteForAppointmentOptions(
        @Path("appointmentId") appointmentId: String,
        @Body request: AppointmentVoteRequest,
    ): Response<GroupAppointmentResponse>

    /**
     * Body is a MoveToConfirmationRequest; the reply is handled as in voteForAppointmentOptions.
     */
    @POST("appointments/{appointmentId}/confirmation")
    suspend fun moveToConfirmation(
        @Path("appointmentId") appointmentId: String,
        @Body request: MoveToConfirmationRequest,
    ): Response<GroupAppointmentResponse>

    /**
     * No body; the appointment id alone selects what is approved.
     */
    @POST("appointments/{appointmentId}/final-approve")
    suspend fun finalApproveAppointment(@Path("appointmentId") appointmentId: String): Response<GroupAppointmentResponse>

    /**
     * Posts the RsvpRequest; the reply carries the updated appointment.
     */
    @POST("appointments/{appointmentId}/rsvp")
    suspend fun rsvpAppointment(
        @Path("appointmentId") appointmentId: String,
        @Body request: RsvpRequest,
    ): Response<GroupAppointmentResponse>

    // ── Status ─────────────────────────────────────────────────────────────────────────────

    @GET("statuses/contacts")
    suspend fun getContactStatuses(): Response<List<StatusResponse>>

    /**
     * Own statuses, while getContactStatuses lists those of contacts.
     */
    @GET("statuses/mine")
    suspend fun getMyStatuses(): Response<List<StatusResponse>>

    /** Neuer Status; Texte als text/plain-Teile, [asLetheTeam] als "true"/"false". */
    @Multipart
    @POST("statuses")
    suspend fun createStatus(
        @Part("duration_hours") durationHours: RequestBody,
        @Part("media_type") mediaType: RequestBody,
        @Part mediaFile: MultipartBody.Part,
        @Part("as_lethe_team") asLetheTeam: RequestBody,
        @Part("music_url") musicUrl: RequestBody? = null,
        @Part("music_title") musicTitle: RequestBody? = null,
        @Part("music_artist") musicArtist: RequestBody? = null,
        @Part("music_duration_sec") musicDurationSec: RequestBody? = null,
        @Part("music_offset_sec") musicOffsetSec: RequestBody? = null,
        @Part("link_url") linkUrl: RequestBody? = null,
        @Part("link_label") linkLabel: RequestBody? = null,
    ): Response<StatusResponse>

    /**
     * Deletes by statusId.
     */
    @DELETE("statuses/{statusId}")
    suspend fun deleteStatus(@Path("statusId") statusId: String): Response<Unit>

    /**
     * Records a view of the status with no body; getStatusViewers lists the viewers.
     */
    @POST("statuses/{statusId}/view")
    suspend fun viewStatus(@Path("statusId") statusId: String): Response<Unit>

    /**
     * Viewers of one status as StatusViewerEntry items.
     */
    @GET("statuses/{statusId}/viewers")
    suspend fun getStatusViewers(@Path("statusId") statusId: String): Response<List<StatusViewerEntry>>

    /** Schaltet das Like um; liefert `{"liked": true|false}`. */
    @POST("statuses/{statusId}/like")
    suspend fun likeStatus(@Path("statusId") statusId: String): Response<Map<String, Any?>>

    /** Liefert `{"liked": true|false}`. */
    @GET("statuses/{statusId}/like")
    suspend fun isStatusLiked(@Path("statusId") statusId: String): Response<Map<String, Boolean>>

    // ── Nearby ─────────────────────────────────────────────────────────────────────────────

    @GET("nearby/users")
    suspend fun getNearbyUsers(
        @Query("user_id") userId: String,
        @Query("radius_km") radiusKm: Double,
        @Query("gender") gender: String,
        @Query("age_min") ageMin: Int,
        @Query("age_max") ageMax: Int,
        @Query("friendship_only") friendshipOnly: Boolean,
    ): Response<List<NearbyProfileResponse>>

    /**
     * Own profile, read without a path id; getNearbyProfileById reads others.
     */
    @GET("nearby/profile")
    suspend fun getMyNearbyProfile(): Response<NearbyProfileResponse>

    /**
     * PUT with a NearbyProfileCreate returns the stored profile, so the reply can replace the
     * local copy.
     */
    @PUT("nearby/profile")
    suspend fun updateNearbyProfile(@Body request: NearbyProfileCreate): Response<NearbyProfileResponse>

    /**
     * Another user's profile by id.
     */
    @GET("nearby/profiles/{userId}")
    suspend fun getNearbyProfileById(@Path("userId") userId: String): Response<NearbyProfileResponse>

    /**
     * Main image of the profile in the path; gallery images go through uploadNearbyGalleryPhoto
     * with a slot index.
     */
    @Multipart
    @POST("nearby/profiles/{userId}/image")
    suspend fun uploadNearbyImage(
        @Path("userId") userId: String,
        @Part file: MultipartBody.Part,
    ): Response<Map<String, String>>

    /** Galeriebild an Platz [index] (1–3). */
    @Multipart
    @POST("nearby/profiles/{userId}/gallery/{index}")
    suspend fun uploadNearbyGalleryPhoto(
        @Path("userId") userId: String,
        @Path("index") index: Int,
        @Part file: MultipartBody.Part,
    ): Response<Map<String, String>>

    /**
     * The Int index is written into the path as text, so index 2 gives
     * nearby/profiles/{userId}/gallery/2.
     */
    @DELETE("nearby/profiles/{userId}/gallery/{index}")
    suspend fun deleteNearbyGalleryPhoto(
        @Path("userId") userId: String,
        @Path("index") index: Int,
    ): Response<Unit>

    /**
     * Posts a visit with no body; the visited profile is named by the path.
     */
    @POST("nearby/profiles/{userId}/visit")
    suspend fun trackNearbyProfileVisit(@Path("userId") userId: String): Response<Unit>

    /**
     * Visitor list; the subscription calls below concern access to it.
     */
    @GET("nearby/visitors")
    suspend fun getNearbyProfileVisitors(): Response<List<NearbyProfileVisitor>>

    /**
     * Read side of the visitor subscription that subscribeToNearbyVisitors buys.
     */
    @GET("nearby/visitors/subscription")
    suspend fun getNearbyVisitorsSubscriptionStatus(): Response<NearbyVisitorsSubscriptionResponse>

    /** Schaltet die Besucherliste für 300 Styx frei; liefert `{"styx_remaining": n}`. */
    @POST("nearby/visitors/subscription")
    suspend fun subscribeToNearbyVisitors(): Response<Map<String, Any?>>

    /** Holt ein ausgeblendetes Profil zurück (5 Styx, 402 bei zu wenig); liefert `{"styx_remaining": n}`. */
    @POST("nearby/restore")
    suspend fun restoreNearbyProfileWithCoins(@Body request: NearbyRestoreRequest): Response<Map<String, Any?>>

    /** Like; liefert `{"status": "liked"|"matched"}`. */
    @POST("nearby/likes")
    suspend fun sendLike(@Body request: NearbyLikeRequest): Response<Map<String, Any?>>

    /**
     * Same reply shape as sendLike, but the target is named in a NearbyLikeByUsernameRequest.
     */
    @POST("nearby/likes/by-username")
    suspend fun sendLikeByUsername(@Body request: NearbyLikeByUsernameRequest): Response<Map<String, Any?>>

    /**
     * Likes received; acceptLike and rejectLike act on one by its id.
     */
    @GET("nearby/likes/incoming")
    suspend fun getIncomingLikes(): Response<List<NearbyLikeIncoming>>

    /**
     * Accepts by likeId, with no body.
     */
    @POST("nearby/likes/{likeId}/accept")
    suspend fun acceptLike(@Path("likeId") likeId: String): Response<Unit>

    /**
     * Rejects by likeId, with no body.
     */
    @POST("nearby/likes/{likeId}/reject")
    suspend fun rejectLike(@Path("likeId") likeId: String): Response<Unit>

    /**
     * Matches; their ids key the message calls below.
     */
    @GET("nearby/matches")
    suspend fun getNearbyMatches(): Response<List<NearbyMatch>>

    /**
     * Whole message list of a match, with no paging parameters.
     */
    @GET("nearby/matches/{matchId}/messages")
    suspend fun getNearbyMessages(@Path("matchId") matchId: String): Response<List<NearbyMessage>>

    /**
     * Returns the stored NearbyMessage, so the sender can show it from the reply.
     */
    @POST("nearby/matches/{matchId}/messages")
    suspend fun sendNearbyMessage(
        @Path("matchId") matchId: String,
        @Body request: NearbySendMessageRequest,
    ): Response<NearbyMessage>

    /** Lädt das Match zu einem Lethe-Kontakt ein. */
    @POST("nearby/matches/{matchId}/invite")
    suspend fun inviteToLethe(@Path("matchId") matchId: String): Response<Unit>

    /**
     * Marks one message as viewed by its id, with no body.
     */
    @POST("nearby/messages/{messageId}/viewed")
    suspend fun markNearbyMessageViewed(@Path("messageId") messageId: String): Response<Unit>

    /**
     * Image upload with no target id in the path; the reply is a string map.
     */
    @Multipart
    @POST("nearby/chat-images")
    suspend fun uploadNearbyChatImage(@Part file: MultipartBody.Part): Response<Map<String, String>>

    /**
     * Questions on the profile of the user in the path; getMyNearbyQuestions lists those addressed
     * to the caller.
     */
    @GET("nearby/profiles/{userId}/questions")
    suspend fun getProfileQuestions(@Path("userId") userId: String): Response<List<NearbyAnonQuestion>>

    /**
     * Returns the created NearbyAnonQuestion.
     */
    @POST("nearby/profiles/{userId}/questions")
    suspend fun askAnonQuestion(
        @Path("userId") userId: String,
        @Body request: NearbyAnonQuestionCreate,
    ): Response<NearbyAnonQuestion>

    /** An mich gestellte Fragen. */
    @GET("nearby/questions/mine")
    suspend fun getMyNearbyQuestions(): Response<List<NearbyAnonQuestion>>

    /**
     * Answer text goes in NearbyAnonAnswerRequest; the reply is the updated question.
     */
    @POST("nearby/questions/{questionId}/answer")
    suspend fun answerNearbyQuestion(
        @Path("questionId") questionId: String,
        @Body request: NearbyAnonAnswerRequest,
    ): Response<NearbyAnonQuestion>

    @Multipart
    @POST("nearby/questions/{questionId}/answer-image")
    suspend fun uploadAnswerImage(
        @Path("questionId") questionId: String,
        @Part image: MultipartBody.Part,
    ): Response<Map<String, String>>

    /**
     * No body; the question id in the path selects what is liked.
     */
    @POST("nearby/questions/{questionId}/like")
    suspend fun likeAnonQuestion(@Path("questionId") questionId: String): Response<Unit>

    /** Setzt oder entfernt (gleiches Emoji) meine Reaktion. */
    @POST("nearby/questions/{questionId}/reaction")
    suspend fun reactToNearbyQuestion(
        @Path("questionId") questionId: String,
        @Body request: NearbyReactionRequest,
    ): Response<Unit>

    /**
     * Game statistics for whatever user id is given in the path.
     */
    @GET("games/profile-stats/{userId}")
    suspend fun getGameProfileStats(@Path("userId") userId: String): Response<GameProfileStats>

    // ── Spiele ─────────────────────────────────────────────────────────────────────────────

    @POST("games/sessions")
    suspend fun saveGameSession(@Body request: SaveGameSessionRequest): Response<Unit>

    /**
     * Reward claim for SknCh; claimTttReward does the same for TTT with its own request type.
     */
    @POST("games/rewards/sknch")
    suspend fun claimSknChReward(@Body request: SknChRewardRequest): Response<Unit>

    /**
     * TTT reward claim, status only.
     */
    @POST("games/rewards/ttt")
    suspend fun claimTttReward(@Body request: TttRewardRequest): Response<Unit>

    /**
     * SknCh games as SknChGameResponse items; joinSknChGame enters one.
     */
    @GET("games/sknch")
    suspend fun getSknChGames(): Response<List<SknChGameResponse>>

    /** Eröffnet eine Runde "Zeichnen & Raten": `{"countdown": s, "player_count": n}`. */
    @POST("games/sknch")
    suspend fun createSknChGame(@Body body: Map<String, Int>): Response<SknChGameResponse>

    /**
     * Joins by gameId and returns the game as it stands after joining.
     */
    @POST("games/sknch/{gameId}/join")
    suspend fun joinSknChGame(@Path("gameId") gameId: String): Response<SknChGameResponse>

    /** Ändert Countdown und Spielerzahl einer eigenen Runde. */
    @PATCH("games/sknch/{gameId}")
    suspend fun updateSknChGame(
        @Path("gameId") gameId: String,
        @Body body: Map<String, Int>,
    ): Response<Unit>

    /** Verlässt eine Runde; die eigene wird damit abgesagt. */
    @POST("games/sknch/{gameId}/leave")
    suspend fun leaveSknChGame(@Path("gameId") gameId: String): Response<Unit>

    /**
     * Sketch image upload; the reply is a string map.
     */
    @Multipart
    @POST("games/sketches")
    suspend fun uploadSketchImage(@Part file: MultipartBody.Part): Response<Map<String, String>>

    /** Eigener Spielverlauf (Aufruf über MainViewModel.getGamingHistory). */
    @GET("games/history")
    suspend fun getGamingHistory(): Response<List<GamingHistoryEntry>>

    /** Münz-Weltrangliste (Aufruf über das MainViewModel). */
    @GET("games/ranking")
    suspend fun getGameRanking(): Response<GameRankingResponse>

    /** Rangliste von "JUMP or Die" (Aufruf über MainViewModel.getJodLeaderboard). */
    @GET("games/jod/leaderboard")
    suspend fun getJodLeaderboard(): Response<JodLeaderboardResponse>

    /**
     * Same GameScoreRequest type as submitPinballScore; only the path decides which game's scores
     * it goes to.
     */
    @POST("games/jod/scores")
    suspend fun submitJodScore(@Body request: GameScoreRequest): Response<Unit>

    /** Zählt ununterbrochene Runden mit (`{"action": "increment"}`) oder setzt sie zurück ("reset"). */
    @POST("games/jod/continuous-play")
    suspend fun updateJodContinuousPlay(@Body body: Map<String, String>): Response<Unit>

    /** Meldet das Benutzen des Wurmlochs. */
    @POST("games/jod/wormhole")
    suspend fun jodWormholeUsed(): Response<Unit>

    /** Flipper-Rangliste (Aufruf über das MainViewModel). */
    @GET("games/pinball/leaderboard")
    suspend fun getPinballLeaderboard(): Response<PinballLeaderboardResponse>

    /**
     * Pinball counterpart of submitJodScore.
     */
    @POST("games/pinball/scores")
    suspend fun submitPinballScore(@Body request: GameScoreRequest): Response<Unit>

    // ── Familie ────────────────────────────────────────────────────────────────────────────

    @GET("family/status")
    suspend fun getFamilyStatus(): Response<FamilyStatusResponse>

    /**
     * Creates an invite without a body and returns it as FamilyInviteResponse.
     */
    @POST("family/invites")
    suspend fun createFamilyInvite(): Response<FamilyInviteResponse>

    /** Nimmt als Kind eine Einladung an (400 ungültig, 404 unbekannt, 409 schon verbunden). */
    @POST("family/invites/accept")
    suspend fun acceptFamilyInvite(@Body request: FamilyAcceptInviteRequest): Response<Unit>

    /**
     * Invite variant with a FamilyInviteExistingRequest body instead of an empty one.
     */
    @POST("family/invites/existing")
    suspend fun inviteExistingChild(@Body request: FamilyInviteExistingRequest): Response<Unit>

    /**
     * Removes a family relation by relationId.
     */
    @DELETE("family/relations/{relationId}")
    suspend fun deleteFamilyRelation(@Path("relationId") relationId: String): Response<Unit>

    /**
     * Permissions of the child in the path; updateChildPermissions changes them.
     */
    @GET("family/children/{childId}/permissions")
    suspend fun getChildPermissions(@Path("childId") childId: String): Response<ChildPermissionsResponse>

    /**
     * PATCH returns the full ChildPermissionsResponse after the change, so the caller need not
     * fetch it again.
     */
    @PATCH("family/children/{childId}/permissions")
    suspend fun updateChildPermissions(
        @Path("childId") childId: String,
        @Body request: ChildPermissionsUpdateRequest,
    ): Response<ChildPermissionsResponse>

    /**
     * Contacts of the child in the path as ChildSessionContact items.
     */
    @GET("family/children/{childId}/contacts")
    suspend fun getChildContacts(@Path("childId") childId: String): Response<List<ChildSessionContact>>

    /**
     * Sets the PIN for the child in the path; verifyFamilyPin checks a PIN.
     */
    @PUT("family/children/{childId}/pin")
    suspend fun setFamilyPin(
        @Path("childId") childId: String,
        @Body request: FamilySetPinRequest,
    ): Response<Unit>

    /** Prüft die Eltern-PIN am Kindergerät; liefert `{"valid": true|false}`. */
    @POST("family/pin/verify")
    suspend fun verifyFamilyPin(@Body request: FamilyPinVerifyRequest): Response<Map<String, Any?>>

    /**
     * Same ChildPermissionsResponse type as getChildPermissions, but for the calling account, with
     * no id in the path.
     */
    @GET("family/permissions/mine")
    suspend fun getMyChildPermissions(): Response<ChildPermissionsResponse>

    // ── Creator: Beiträge und Sparks ───────────────────────────────────────────────────────

    /** VIP-Feed; [contentType] "spark" für Sparks, [similarTo] für ähnliche Sparks. */
    @GET("vip/feed")
    suspend fun getVipFeed(
        @Query("category") category: String? = null,
        @Query("type") contentType: String? = null,
        @Query("creator_id") creatorId: String? = null,
        @Query("similar_to") similarTo: String? = null,
    ): Response<List<CreatorContentResponse>>

    /**
     * Own content list; getCreatorPublicContent lists a creator's by id.
     */
    @GET("creator/content")
    suspend fun getCreatorContent(): Response<List<CreatorContentResponse>>

    /**
     * One content item by id.
     */
    @GET("creator/content/{contentId}")
    suspend fun getCreatorContentById(@Path("contentId") contentId: String): Response<CreatorContentResponse>

    /**
     * Creates from a CreatorContentCreateRequest; updateCreatorContent reuses the same request
     * type with PUT.
     */
    @POST("creator/content")
    suspend fun createCreatorContent(@Body request: CreatorContentCreateRequest): Response<CreatorContentResponse>

    /**
     * PUT with the same request type as creation, returning the stored item.
     */
    @PUT("creator/content/{contentId}")
    suspend fun updateCreatorContent(
        @Path("contentId") contentId: String,
        @Body request: CreatorContentCreateRequest,
    ): Response<CreatorContentResponse>

    /**
     * Deletes by contentId.
     */
    @DELETE("creator/content/{contentId}")
    suspend fun deleteCreatorContent(@Path("contentId") contentId: String): Response<Unit>

    /**
     * Like with no body; unlike the toggle calls that return {"liked"}, this reply is read only as
     * a status.
     */
    @POST("creator/content/{contentId}/like")
    suspend fun likeContent(@Path("contentId") contentId: String): Response<Unit>

    /** Kauft einen kostenpflichtigen Beitrag mit Styx. */
    @POST("creator/content/{contentId}/purchase")
    suspend fun purchaseContent(@Path("contentId") contentId: String): Response<PurchaseResponse>

    /**
     * Preview of a content item as PublicContentPreview, under content/ rather than
     * creator/content/.
     */
    @GET("content/{contentId}/preview")
    suspend fun getPublicContentPreview(@Path("contentId") contentId: String): Response<PublicContentPreview>

    /**
     * Image upload for creator content; the reply is a string map.
     */
    @Multipart
    @POST("creator/media/images")
    suspend fun uploadContentImage(@Part file: MultipartBody.Part): Response<Map<String, String>>

    /**
     * Video upload for creator content, in the same form as uploadContentImage.
     */
    @Multipart
    @POST("creator/media/videos")
    suspend fun uploadContentVideo(@Part file: MultipartBody.Part): Response<Map<String, String>>

    /**
     * Own sparks, in the same CreatorContentResponse type as other content.
     */
    @GET("creator/sparks")
    suspend fun getCreatorSparks(): Response<List<CreatorContentResponse>>

    /** Bild-Spark: Bilder als "files", optionale Tonspur als "audio_file". */
    @Multipart
    @POST("sparks/images")
    suspend fun uploadSpark(
        @Part images: List<MultipartBody.Part>,
        @Part("title") title: RequestBody?,
        @Part("description") description: RequestBody?,
        @Part("category") category: RequestBody?,
        @Part("music_title") musicTitle: RequestBody?,
        @Part("music_artist") musicArtist: RequestBody?,
        @Part("music_cover_url") musicCoverUrl: RequestBody?,
        @Part("sound_origin_spark_id") soundOriginSparkId: RequestBody?,
        @Part("music_id") musicId: RequestBody?,
        @Part audio: MultipartBody.Part? = null,
    ): Response<CreatorContentResponse>

    /** Wie [uploadSpark]: Bild-Spark mit optionaler Tonspur. */
    @Multipart
    @POST("sparks/images")
    suspend fun uploadSparkImages(
        @Part images: List<MultipartBody.Part>,
        @Part("title") title: RequestBody?,
        @Part("description") description: RequestBody?,
        @Part("category") category: RequestBody?,
        @Part("music_title") musicTitle: RequestBody?,
        @Part("music_artist") musicArtist: RequestBody?,
        @Part("music_cover_url") musicCoverUrl: RequestBody?,
        @Part("sound_origin_spark_id") soundOriginSparkId: RequestBody?,
        @Part("music_id") musicId: RequestBody?,
        @Part audio: MultipartBody.Part? = null,
    ): Response<CreatorContentResponse>

    /** Video-Spark als HLS: Playlist, Segmente und Vorschaubild als "files". */
    @Multipart
    @POST("sparks/hls")
    suspend fun uploadSparkHls(
        @Part clips: List<MultipartBody.Part>,
        @Part("title") title: RequestBody,
        @Part("category") category: RequestBody?,
        @Part("description") description: RequestBody?,
        @Part("music_title") musicTitle: RequestBody? = null,
        @Part("music_artist") musicArtist: RequestBody? = null,
        @Part("music_cover_url") musicCoverUrl: RequestBody? = null,
        @Part("sound_origin_spark_id") soundOriginSparkId: RequestBody? = null,
        @Part("music_id") musicId: RequestBody? = null,
    ): Response<CreatorContentResponse>

    /**
     * PATCH with a SparkEditRequest; no content comes back, unlike updateCreatorContent.
     */
    @PATCH("sparks/{sparkId}")
    suspend fun editSpark(
        @Path("sparkId") sparkId: String,
        @Body request: SparkEditRequest,
    ): Response<Unit>

    /** Merkt einen Spark oder entfernt die Merkung; liefert `{"saved": true|false}`. */
    @POST("sparks/{sparkId}/save")
    suspend fun saveSpark(@Path("sparkId") sparkId: String): Response<Map<String, Any?>>

    /**
     * Saved sparks, the list whose entries saveSpark toggles.
     */
    @GET("sparks/saved")
    suspend fun getSavedSparks(): Response<List<CreatorContentResponse>>

    /**
     * Liked sparks as CreatorContentResponse items.
     */
    @GET("sparks/liked")
    suspend fun getLikedSparks(): Response<List<CreatorContentResponse>>

    /** Sparks, die denselben Sound verwenden. */
    @GET("sparks/{sparkId}/by-sound")
    suspend fun getSparksBySound(@Path("sparkId") sparkId: String): Response<List<CreatorContentResponse>>

    /**
     * Posts one SparkInteractionRequest per call for the spark in the path.
     */
    @POST("sparks/{sparkId}/interactions")
    suspend fun trackSparkInteraction(
        @Path("sparkId") sparkId: String,
        @Body request: SparkInteractionRequest,
    ): Response<Unit>

    /**
     * Spark statistics as SparkStatsResponse.
     */
    @GET("sparks/stats")
    suspend fun getSparkStats(): Response<SparkStatsResponse>

    /**
     * Comments of one spark.
     */
    @GET("sparks/{sparkId}/comments")
    suspend fun getSparkComments(@Path("sparkId") sparkId: String): Response<List<SparkCommentResponse>>

    /**
     * Returns the created comment as SparkCommentResponse.
     */
    @POST("sparks/{sparkId}/comments")
    suspend fun postSparkComment(
        @Path("sparkId") sparkId: String,
        @Body request: SparkCommentCreateRequest,
    ): Response<SparkCommentResponse>

    /**
     * Needs both the spark id and the comment id in the path.
     */
    @DELETE("sparks/{sparkId}/comments/{commentId}")
    suspend fun deleteSparkComment(
        @Path("sparkId") sparkId: String,
        @Path("commentId") commentId: String,
    ): Response<Unit>

    /** Schaltet das Like um; liefert `{"liked": bool, "likes_count": n}`. */
    @POST("sparks/comments/{commentId}/like")
    suspend fun likeSparkComment(@Path("commentId") commentId: String): Response<Map<String, Any?>>

    // ── Creator: Profil, Livestream, Einnahmen ─────────────────────────────────────────────

    @GET("creator/profile")
    suspend fun getCreatorProfile(): Response<CreatorProfileResponse>

    /**
     * Creator settings via PUT; getCreatorProfile reads the creator profile.
     */
    @PUT("creator/settings")
    suspend fun updateCreatorSettings(@Body request: CreatorSettingsRequest): Response<Unit>

    /**
     * Banner image upload; the reply is a string map.
     */
    @Multipart
    @POST("creator/profile/banner")
    suspend fun uploadCreatorBanner(@Part file: MultipartBody.Part): Response<Map<String, String>>

    /**
     * Profile image upload under creator/profile, separate from the account image of
     * uploadProfileImage.
     */
    @Multipart
    @POST("creator/profile/image")
    suspend fun uploadCreatorProfileImage(@Part file: MultipartBody.Part): Response<Map<String, String>>

    /**
     * Public profile of a creator by id, a different type from the own CreatorProfileResponse.
     */
    @GET("creators/{creatorId}/profile")
    suspend fun getPublicCreatorProfile(@Path("creatorId") creatorId: String): Response<PublicCreatorProfileResponse>

    /**
     * Public content list of a creator by id.
     */
    @GET("creators/{creatorId}/content")
    suspend fun getCreatorPublicContent(@Path("creatorId") creatorId: String): Response<List<CreatorContentResponse>>

    /**
     * Live info of a creator by id.
     */
    @GET("creators/{creatorId}/live")
    suspend fun getCreatorLiveInfo(@Path("creatorId") creatorId: String): Response<CreatorLiveInfoResponse>

    /**
     * GET on the same path that subscribeToCreator posts to: this reads the subscription state,
     * that one buys it.
     */
    @GET("creators/{creatorId}/subscription")
    suspend fun checkSubscription(@Path("creatorId") creatorId: String): Response<SubscriptionStatusResponse>

    /**
     * Purchase counterpart of checkSubscription, with no body; the reply is a PurchaseResponse.
     */
    @POST("creators/{creatorId}/subscription")
    suspend fun subscribeToCreator(@Path("creatorId") creatorId: String): Response<PurchaseResponse>

    /**
     * Fetches the stream key as LiveStreamKeyResponse.
     */
    @GET("creator/stream/key")
    suspend fun getStreamKey(): Response<LiveStreamKeyResponse>

    /**
     * startStream and endStream take no body and read only the status.
     */
    @POST("creator/stream/start")
    suspend fun startStream(): Response<Unit>

    @POST("creator/stream/end")
    suspend fun endStream(): Response<Unit>

    /**
     * Payout request with a CreatorPayoutRequest body.
     */
    @POST("creator/payout")
    suspend fun requestCreatorPayout(@Body request: CreatorPayoutRequest): Response<CreatorPayoutResponse>

    /**
     * Styx-to-diamond conversion; getCreatorDiamondRate reads the rate.
     */
    @POST("creator/styx/convert")
    suspend fun convertStyxToDiamonds(@Body request: StyxToDiamondsRequest): Response<StyxToDiamondsResponse>

    /**
     * Styx transfer with a StyxTransferRequest body.
     */
    @POST("creator/styx/transfer")
    suspend fun transferStyx(@Body request: StyxTransferRequest): Response<StyxTransferResponse>

    /**
     * Reads the rate without an explicit Authorization argument, unlike getAdminDiamondRate.
     */
    @GET("creator/diamond-rate")
    suspend fun getCreatorDiamondRate(): Response<DiamondRateResponse>

    /**
     * Submits an application; getMyCreatorApplications lists the caller's.
     */
    @POST("creator/applications")
    suspend fun submitCreatorApplication(@Body request: CreatorApplicationRequest): Response<CreatorApplicationResponse>

    /**
     * Own applications as CreatorApplicationResponse, the type adminGetCreatorApplications also
     * returns.
     */
    @GET("creator/applications/mine")
    suspend fun getMyCreatorApplications(): Response<List<CreatorApplicationResponse>>

    /**
     * Reply on an application; the admin side posts to the matching messages path under admin/.
     */
    @POST("creator/applications/{applicationId}/messages")
    suspend fun replyToCreatorApplication(
        @Path("applicationId") applicationId: String,
        @Body request: CreatorApplicationReplyRequest,
    ): Response<Unit>

    /**
     * Creates the article that uploadArticleFile then attaches a file to by its id.
     */
    @POST("articles")
    suspend fun createArticle(@Body request: CreateArticleRequest): Response<ArticleResponse>

    /** Hängt die Datei an einen Artikel an (Aufruf über das MainViewModel). */
    @Multipart
    @POST("articles/{articleId}/file")
    suspend fun uploadArticleFile(
        @Path("articleId") articleId: String,
        @Part file: MultipartBody.Part,
    ): Response<ArticleFileResponse>

    // ── Zahlungen ──────────────────────────────────────────────────────────────────────────

    @POST("payments/stripe/intent")
    suspend fun createStripePaymentIntent(): Response<StripePaymentIntentResponse>

    /** Schreibt eine bezahlte Stripe-Zahlung gut: `{"payment_intent_id": …}` → `{"added": n, "new_balance": n}`. */
    @POST("payments/stripe/confirm")
    suspend fun confirmStripePayment(@Body body: Map<String, String>): Response<Map<String, Any?>>

    /**
     * Schreibt einen Styx-Kauf aus dem Play Store gut:
     * `{"product_id", "purchase_token"}` → `{"added": n, "styx": n}`.
     */
    @POST("payments/play/confirm")
    suspend fun confirmCoinPurchase(@Body body: Map<String, String>): Response<Map<String, Any?>>

    // ── Forum und VIP-Diskussionen ─────────────────────────────────────────────────────────

    /** Kategorien unter [parentId]; ohne Angabe die Wurzelkategorien. */
    @GET("vip/categories")
    suspend fun getVipCategories(@Query("parent_id") parentId: String? = null): Response<List<VipCategoryResponse>>

    /** Threads einer Kategorie; mit [radar] nur solche in der Nähe von [lat]/[lng]. */
    @GET("vip/categories/{categoryId}/threads")
    suspend fun getCategoryThreads(
        @Path("categoryId") categoryId: String,
        @Query("radar") radar: Boolean = false,
        @Query("lat") lat: Double? = null,
        @Query("lng") lng: Double? = null,
    ): Response<List<VipThreadResponse>>

    /**
     * Creates a thread from VipThreadCreate and returns it.
     */
    @POST("vip/threads")
    suspend fun createVipThread(@Body request: VipThreadCreate): Response<VipThreadResponse>

    /**
     * PATCH with VipThreadUpdate, returning the stored thread.
     */
    @PATCH("vip/threads/{threadId}")
    suspend fun updateVipThread(
        @Path("threadId") threadId: String,
        @Body request: VipThreadUpdate,
    ): Response<VipThreadResponse>

    /** Löscht einen eigenen Thread (Aufruf über MainViewModel.deleteVipThread). */
    @DELETE("vip/threads/{threadId}")
    suspend fun deleteVipThread(@Path("threadId") threadId: String): Response<Unit>

    /**
     * Messages of one thread, without paging.
     */
    @GET("vip/threads/{threadId}/messages")
    suspend fun getThreadMessages(@Path("threadId") threadId: String): Response<List<VipThreadMessageResponse>>

    /**
     * Returns the created message.
     */
    @POST("vip/threads/{threadId}/messages")
    suspend fun createThreadMessage(
        @Path("threadId") threadId: String,
        @Body request: VipThreadMessageCreate,
    ): Response<VipThreadMessageResponse>

    /**
     * Like on one thread message; both ids go into the path.
     */
    @POST("vip/threads/{threadId}/messages/{messageId}/like")
    suspend fun likeVipThreadMessage(
        @Path("threadId") threadId: String,
        @Path("messageId") messageId: String,
    ): Response<Unit>

    /**
     * A null category leaves the parameter out of the URL.
     */
    @GET("vip/discussions")
    suspend fun getVipDiscussions(@Query("category") category: String? = null): Response<List<VipDiscussionResponse>>

    /**
     * Creates a discussion and returns it.
     */
    @POST("vip/discussions")
    suspend fun createVipDiscussion(@Body request: VipDiscussionCreate): Response<VipDiscussionResponse>

    /** Schaltet das Like um; liefert `{"liked": bool, "likes_count": n}`. */
    @POST("vip/discussions/{discussionId}/like")
    suspend fun likeVipDiscussion(@Path("discussionId") discussionId: String): Response<Map<String, Any?>>

    /**
     * Replies of one discussion.
     */
    @GET("vip/discussions/{discussionId}/replies")
    suspend fun getDiscussionReplies(@Path("discussionId") discussionId: String): Response<List<VipDiscussionReplyResponse>>

    /**
     * Returns the created reply.
     */
    @POST("vip/discussions/{discussionId}/replies")
    suspend fun createDiscussionReply(
        @Path("discussionId") discussionId: String,
        @Body request: VipDiscussionReplyCreate,
    ): Response<VipDiscussionReplyResponse>

    /**
     * Search text as the q parameter, encoded by Retrofit.
     */
    @GET("vip/search")
    suspend fun searchVip(@Query("q") query: String): Response<VipSearchResponse>

    // ── Musik ──────────────────────────────────────────────────────────────────────────────

    @GET("music/library")
    suspend fun getLetheLibrary(@Query("q") query: String? = null): Response<List<LetheMusicTrack>>

    /**
     * The music url goes as a query parameter, encoded by Retrofit.
     */
    @GET("music/by-url")
    suspend fun getMusicByUrl(@Query("url") url: String): Response<MusicResponse>

    /** Lädt einen Titel in die Bibliothek; Angaben als text/plain-Teile. */
    @Multipart
    @POST("music/tracks")
    suspend fun uploadMusicFile(
        @Part file: MultipartBody.Part,
        @Part("artist") artist: RequestBody?,
        @Part("song_title") songTitle: RequestBody?,
        @Part("year") year: RequestBody?,
        @Part("lyrics") lyrics: RequestBody?,
        @Part("producer") producer: RequestBody?,
        @Part("preview_offset_sec") previewOffsetSec: RequestBody,
        @Part("is_pre_release") isPreRelease: RequestBody,
    ): Response<MusicResponse>

    /**
     * PATCH with a MusicUpdateRequest, returning the stored track.
     */
    @PATCH("music/tracks/{trackId}")
    suspend fun updateMusicTrack(
        @Path("trackId") trackId: String,
        @Body request: MusicUpdateRequest,
    ): Response<MusicResponse>

    /**
     * Deletes a track by trackId.
     */
    @DELETE("music/tracks/{trackId}")
    suspend fun deleteMusicTrack(@Path("trackId") trackId: String): Response<Unit>

    /**
     * Saves a track described in SaveApiTrackRequest rather than uploading a file.
     */
    @POST("music/tracks/api")
    suspend fun saveApiMusicTrack(@Body request: SaveApiTrackRequest): Response<MusicResponse>

    /** Persönliche Bibliothek; mit [playlistId] nur die Titel dieser Playlist. */
    @GET("music/user")
    suspend fun getUserMusic(
        @Query("favorites_only") favoritesOnly: Boolean = false,
        @Query("playlist_id") playlistId: String? = null,
    ): Response<List<UserMusicResponse>>

    /**
     * Adds an entry to the personal library; setUserMusicFavorite and addUserMusicToPlaylist act
     * on such an entry by its entryId.
     */
    @POST("music/user")
    suspend fun saveUserMusic(@Body request: UserMusicSaveRequest): Response<UserMusicResponse>

    /**
     * Removes a library entry by entryId.
     */
    @DELETE("music/user/{entryId}")
    suspend fun deleteUserMusic(@Path("entryId") entryId: String): Response<Unit>

    /**
     * PUT with a UserMusicFavoriteRequest; the updated entry comes back.
     */
    @PUT("music/user/{entryId}/favorite")
    suspend fun setUserMusicFavorite(
        @Path("entryId") entryId: String,
        @Body request: UserMusicFavoriteRequest,
    ): Response<UserMusicResponse>

    /**
     * Adds the entry to the playlist given in the UserMusicPlaylistRequest body.
     */
    @POST("music/user/{entryId}/playlist")
    suspend fun addUserMusicToPlaylist(
        @Path("entryId") entryId: String,
        @Body request: UserMusicPlaylistRequest,
    ): Response<Unit>

    /**
     * Playlists, whose ids filter getUserMusic through playlist_id.
     */
    @GET("music/playlists")
    suspend fun getUserPlaylists(): Response<List<PlaylistResponse>>

    /**
     * Grant list; the three calls below read, approve and revoke single grants.
     */
    @GET("music/nocturn/grants")
    suspend fun listNocturnMediaGrants(): Response<List<NocturnMediaGrantSummary>>

    /**
     * Reads one request by requestId, the id approveNocturnMediaGrant takes.
     */
    @GET("music/nocturn/requests/{requestId}")
    suspend fun getNocturnMediaGrant(@Path("requestId") requestId: String): Response<NocturnMediaGrantInfo>

    /**
     * Approves with no body.
     */
    @POST("music/nocturn/requests/{requestId}/approve")
    suspend fun approveNocturnMediaGrant(@Path("requestId") requestId: String): Response<Unit>

    /**
     * Revokes by grantId, a different id from the requestId of the two calls above.
     */
    @DELETE("music/nocturn/grants/{grantId}")
    suspend fun revokeNocturnMediaGrant(@Path("grantId") grantId: String): Response<Unit>

    // ── Support ────────────────────────────────────────────────────────────────────────────

    /** Ticket mit Bildern und optional dem App-Log, alle als "files". */
    @Multipart
    @POST("support/tickets")
    suspend fun submitSupportTicket(
        @Part("category") category: RequestBody,
        @Part("title") title: RequestBody,
        @Part("description") description: RequestBody,
        @Part files: List<MultipartBody.Part>,
    ): Response<Unit>

    /** Ticket ohne Anmeldung, wenn die SMS-Bestätigung nicht ankommt. */
    @Multipart
    @POST("support/otp-tickets")
    suspend fun createOtpSupportTicket(
        @Part("phone_number") phoneNumber: RequestBody,
        @Part("message") message: RequestBody,
    ): Response<Unit>

    /**
     * Own tickets, in the same AdminSupportTicket type the admin list uses.
     */
    @GET("support/tickets/mine")
    suspend fun getMyTickets(): Response<List<AdminSupportTicket>>

    /**
     * Reply with a SupportTicketReplyRequest.
     */
    @POST("support/tickets/{ticketId}/replies")
    suspend fun replyToSupportTicket(
        @Path("ticketId") ticketId: String,
        @Body request: SupportTicketReplyRequest,
    ): Response<Unit>

    /**
     * Deletes a ticket by id.
     */
    @DELETE("support/tickets/{ticketId}")
    suspend fun deleteSupportTicket(@Path("ticketId") ticketId: String): Response<Unit>

    // ── Admin ──────────────────────────────────────────────────────────────────────────────

    @GET("admin/status")
    suspend fun getAdminStatus(): Response<AdminStatusResponse>

    /**
     * Unlike getAdminStatus, this call carries the Authorization header as an explicit argument.
     */
    @GET("admin/stats")
    suspend fun getAdminStats(@Header("Authorization") authorization: String): Response<AdminStatsResponse>

    /**
     * Machine data as AdminServerInfoResponse.
     */
    @GET("admin/server-info")
    suspend fun getAdminServerInfo(): Response<AdminServerInfoResponse>

    /**
     * The Int becomes the lines query value; for example, 200 gives admin/logs?lines=200.
     */
    @GET("admin/logs")
    suspend fun getAdminLogs(@Query("lines") lines: Int): Response<AdminLogsResponse>

    /**
     * No body; only the status is read, so the later effects of the restart are not seen in this
     * reply.
     */
    @POST("admin/restart")
    suspend fun restartServer(): Response<Unit>

    /**
     * TURN restart, in the same form as restartServer.
     */
    @POST("admin/turn/restart")
    suspend fun restartTurnServer(): Response<Unit>

    /**
     * No body; status only.
     */
    @POST("admin/heal-database")
    suspend fun healDatabase(): Response<Unit>

    /**
     * Gateway state as SmsGatewayStatusResponse.
     */
    @GET("admin/sms-gateway")
    suspend fun getSmsGatewayStatus(): Response<SmsGatewayStatusResponse>

    /**
     * Gateway restart with no body.
     */
    @POST("admin/sms-gateway/restart")
    suspend fun restartSmsGateway(): Response<Unit>

    /**
     * Writes server settings; getServerSettings reads them.
     */
    @PUT("admin/server-settings")
    suspend fun updateServerSettings(@Body request: ServerSettingsUpdate): Response<Unit>

    /**
     * Passes the header explicitly; the reply is an InstancesResponse.
     */
    @GET("admin/instances")
    suspend fun getInstances(@Header("Authorization") authHeader: String): Response<InstancesResponse>

    /**
     * The Int id is written into the path as text, so 2 yields admin/instances/2/start;
     * stopInstance works alike.
     */
    @POST("admin/instances/{instanceId}/start")
    suspend fun startInstance(
        @Header("Authorization") authorization: String,
        @Path("instanceId") instanceId: Int,
    ): Response<Unit>

    /**
     * Stop counterpart of startInstance.
     */
    @POST("admin/instances/{instanceId}/stop")
    suspend fun stopInstance(
        @Header("Authorization") authorization: String,
        @Path("instanceId") instanceId: Int,
    ): Response<Unit>

    /**
     * Backup instances take a String id, while startInstance takes an Int.
     */
    @POST("admin/backup-instances/{instanceId}/start")
    suspend fun startBackupInstance(
        @Header("Authorization") authorization: String,
        @Path("instanceId") instanceId: String,
    ): Response<Unit>

    /**
     * Stop counterpart of startBackupInstance.
     */
    @POST("admin/backup-instances/{instanceId}/stop")
    suspend fun stopBackupInstance(
        @Header("Authorization") authorization: String,
        @Path("instanceId") instanceId: String,
    ): Response<Unit>

    /**
     * A POST even though it reads state; the reply is parsed as FailoverOutputResponse.
     */
    @POST("admin/failover/status")
    suspend fun failoverStatus(@Header("Authorization") authorization: String): Response<FailoverOutputResponse>

    /**
     * Same FailoverOutputResponse reply as failoverStatus.
     */
    @POST("admin/failover/promote")
    suspend fun failoverPromote(@Header("Authorization") authorization: String): Response<FailoverOutputResponse>

    /**
     * Same FailoverOutputResponse reply as failoverStatus.
     */
    @POST("admin/failover/recover")
    suspend fun failoverRecover(@Header("Authorization") authorization: String): Response<FailoverOutputResponse>

    /**
     * Tells through is_set whether a panel password exists.
     */
    @GET("admin/panel-password")
    suspend fun getAdminPanelPasswordStatus(): Response<AdminPanelPasswordStatusResponse>

    /**
     * Sets the password that verifyAdminPanelPassword checks.
     */
    @PUT("admin/panel-password")
    suspend fun setAdminPanelPassword(@Body request: SetAdminPanelPasswordRequest): Response<Unit>

    /** Prüft das Backend-Passwort (428, solange keins festgelegt ist). */
    @POST("admin/panel-password/verify")
    suspend fun verifyAdminPanelPassword(@Body request: VerifyAdminPanelPasswordRequest): Response<Unit>

    /**
     * Admin read of the diamond rate, with an explicit header.
     */
    @GET("admin/diamond-rate")
    suspend fun getAdminDiamondRate(@Header("Authorization") authorization: String): Response<DiamondRateResponse>

    /**
     * PUT with a DiamondRateRequest; the stored rate comes back.
     */
    @PUT("admin/diamond-rate")
    suspend fun setAdminDiamondRate(
        @Header("Authorization") authorization: String,
        @Body request: DiamondRateRequest,
    ): Response<DiamondRateResponse>

    /** Nutzersuche; jeder Treffer als Objekt mit snake_case-Feldern (id, fake_number, is_admin …). */
    @GET("admin/users")
    suspend fun adminSearchUsers(@Query("q") query: String): Response<List<Map<String, Any?>>>

    /**
     * Creates a user from AdminCreateUserRequest, whose role flags default to false.
     */
    @POST("admin/users")
    suspend fun adminCreateUser(@Body request: AdminCreateUserRequest): Response<Unit>

    /**
     * Untyped map reply. With Gson's default number handling, a JSON number such as 5000 arrives
     * as the Double 5000.0, so a caller filling an Int field must convert it.
     */
    @GET("admin/users/{userId}")
    suspend fun adminGetUserDetails(@Path("userId") userId: String): Response<Map<String, Any?>>

    /**
     * With Gson's default settings, null properties of AdminUpdateUserRequest are omitted from the
     * JSON, which is how a null leaves a field unchanged.
     */
    @PATCH("admin/users/{userId}")
    suspend fun adminUpdateUser(
        @Path("userId") userId: String,
        @Body request: AdminUpdateUserRequest,
    ): Response<Unit>

    /**
     * Deletes the account by userId.
     */
    @DELETE("admin/users/{userId}")
    suspend fun adminDeleteUser(@Path("userId") userId: String): Response<Unit>

    /**
     * Blocks with no body; adminUnblockUser reverses it on its own path.
     */
    @POST("admin/users/{userId}/block")
    suspend fun adminBlockUser(@Path("userId") userId: String): Response<Unit>

    @POST("admin/users/{userId}/unblock")
    suspend fun adminUnblockUser(@Path("userId") userId: String): Response<Unit>

    /**
     * Age verification set by the admin, with no body.
     */
    @POST("admin/users/{userId}/verify-age")
    suspend fun adminVerifyAge(@Path("userId") userId: String): Response<Unit>

    /**
     * No body; each role change has its own path.
     */
    @POST("admin/users/{userId}/make-creator")
    suspend fun adminMakeCreator(@Path("userId") userId: String): Response<Unit>

    /**
     * Grants the moderator role; adminRemoveModerator takes it away.
     */
    @POST("admin/users/{userId}/make-moderator")
    suspend fun adminMakeModerator(@Path("userId") userId: String): Response<Unit>

    /**
     * Removal counterpart of adminMakeModerator.
     */
    @POST("admin/users/{userId}/remove-moderator")
    suspend fun adminRemoveModerator(@Path("userId") userId: String): Response<Unit>

    /** Schaltet den Pre-Release-Zugang um; liefert `{"has_pre_release_access": bool}`. */
    @POST("admin/users/{userId}/pre-release-access")
    suspend fun adminTogglePreReleaseAccess(@Path("userId") userId: String): Response<Map<String, Any?>>

    /** Löscht alle Nutzer (außer Admins). */
    @POST("admin/reset-users")
    suspend fun adminResetUsers(): Response<Unit>

    /** Setzt die ganze Datenbank zurück; der Server startet danach neu. */
    @POST("admin/reset-all")
    suspend fun adminResetAll(): Response<Unit>

    /**
     * The AdminAnnounceRequest carries target, text and delivery flags; sent_to in the reply gives
     * the count.
     */
    @POST("admin/announce")
    suspend fun adminAnnounce(
        @Header("Authorization") authorization: String,
        @Body request: AdminAnnounceRequest,
    ): Response<AdminAnnounceResponse>

    /** Globale Lumis-Animation an alle: `{"lumis_type": …}`. */
    @POST("admin/lumis")
    suspend fun sendAdminLumisBroadcast(@Body body: Map<String, String>): Response<Unit>

    /**
     * A null status leaves the parameter out of the URL.
     */
    @GET("admin/reports")
    suspend fun adminGetUserReports(
        @Header("Authorization") authorization: String,
        @Query("status") status: String? = null,
    ): Response<List<AdminUserReport>>

    /** Neuer Status einer Meldung: `{"status": …}`. */
    @PUT("admin/reports/{reportId}/status")
    suspend fun adminUpdateReportStatus(
        @Header("Authorization") authorization: String,
        @Path("reportId") reportId: String,
        @Body body: Map<String, String>,
    ): Response<Unit>

    /**
     * Same filter rule as adminGetUserReports: a null status is not sent.
     */
    @GET("admin/support-tickets")
    suspend fun adminGetSupportTickets(
        @Header("Authorization") authorization: String,
        @Query("status") status: String? = null,
    ): Response<List<AdminSupportTicket>>

    /**
     * Reply text and new status go together in one AdminSupportReplyRequest.
     */
    @POST("admin/support-tickets/{ticketId}/reply")
    suspend fun adminReplySupportTicket(
        @Header("Authorization") authorization: String,
        @Path("ticketId") ticketId: String,
        @Body request: AdminSupportReplyRequest,
    ): Response<Unit>

    /** Neuer Status eines Tickets: `{"status": …}`. */
    @PUT("admin/support-tickets/{ticketId}/status")
    suspend fun adminUpdateSupportTicketStatus(
        @Header("Authorization") authorization: String,
        @Path("ticketId") ticketId: String,
        @Body body: Map<String, String>,
    ): Response<Unit>

    /**
     * Same null-status rule as the other admin lists.
     */
    @GET("admin/creator-applications")
    suspend fun adminGetCreatorApplications(
        @Header("Authorization") authorization: String,
        @Query("status") status: String? = null,
    ): Response<List<CreatorApplicationResponse>>

    /** Entscheidet eine Bewerbung: [action] "approve" oder "reject", optional mit Notiz. */
    @FormUrlEncoded
    @POST("admin/creator-applications/{applicationId}/review")
    suspend fun adminReviewCreatorApplication(
        @Header("Authorization") authorization: String,
        @Path("applicationId") applicationId: String,
        @Field("action") action: String,
        @Field("admin_note") adminNote: String? = null,
    ): Response<Unit>

    /**
     * Admin side of the application thread, with the same CreatorApplicationReplyRequest body as
     * replyToCreatorApplication.
     */
    @POST("admin/creator-applications/{applicationId}/messages")
    suspend fun adminMessageCreatorApplication(
        @Header("Authorization") authHeader: String,
        @Path("applicationId") applicationId: String,
        @Body request: CreatorApplicationReplyRequest,
    ): Response<Unit>
}
