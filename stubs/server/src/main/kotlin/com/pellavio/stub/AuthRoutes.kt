// Stand-in for the app's backend server: login and registration (with new-device checks and codes
// printed on the console in place of SMS and e-mail), the own account, keys, devices and push.
package com.pellavio.stub

import com.pellavio.stub.Access.OPEN
import java.time.Instant
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Accounts the server brings along: the echo bot (searchable via bots/search) and the team account. */
fun seed(state: State) = synchronized(state) {
    if (state.users.first { it.flag("is_system") } != null) return@synchronized
    state.createUser("Team", state.token(), null, mapOf("is_system" to true, "is_verified" to true))
    state.createUser(
        "Echo-Bot", state.token(), null,
        mapOf("is_system" to true, "is_bot" to true, "info" to "Antwortet auf jede Nachricht mit einer Empfangsbestätigung."),
    )
    forumCategories(state)
}

fun teamAccount(state: State): Rec = state.users.first { it.flag("is_system") && !it.flag("is_bot") }!!

fun authRoutes(r: Router) {
    // ── Login ──────────────────────────────────────────────────────────────────────────────

    r.post("auth/login", OPEN) { login(state.userByLogin(need("fake_number"))) }
    r.post("auth/login/phone", OPEN) { login(state.userByPhone(need("phone_number"))) }

    r.post("auth/login/sms-fallback", OPEN) {
        // The login as typed: a phone number, a fake number or a LID, found as the logins find it.
        val u = checkedUser(need("fake_number").let { state.userByLogin(it) ?: state.userByPhone(it) })
        val s = newDeviceSession(u, body.s("device_fingerprint"), "sms")
        rec("session_token" to s["session_token"], "auth_method" to "sms")
    }

    r.post("auth/devices/verify", OPEN) {
        val s = deviceSession(need("session_token"))
        if (!state.useCode("device", s["session_token"] as String, need("sms_code"))) fail(400, "Falscher oder abgelaufener Code")
        val u = state.needUser(s["user_id"] as String)
        state.deviceSessions.remove(s["id"] as String)
        val device = knowDevice(u, s.str("fingerprint"))
        knowDevice(u, body.s("device_fingerprint"))
        rec(
            "access_token" to state.issueToken(u["id"] as String, device), "token_type" to "bearer",
            "user_id" to u["id"], "key_backup" to (u.str("key_backup") ?: ""),
        )
    }

    r.get("auth/device-auth/poll", OPEN) {
        val s = deviceSession(q("session_token") ?: fail(400, "session_token fehlt"))
        if (s["status"] == "approved" && s["access_token"] == null) {
            val u = state.needUser(s["user_id"] as String)
            s["access_token"] = state.issueToken(u["id"] as String, knowDevice(u, s.str("fingerprint")))
        }
        val u = state.user(s.str("user_id"))
        rec("status" to s["status"]).also {
            if (s["status"] == "approved") {
                it["access_token"] = s["access_token"]; it["user_id"] = s["user_id"]; it["key_backup"] = u?.str("key_backup") ?: ""
            }
        }
    }

    r.post("auth/device-auth/{requestId}/approve") {
        val s = state.deviceSessions.first { it["request_id"] == p("requestId") && it["user_id"] == myId }
            ?: fail(404, "Anfrage nicht gefunden")
        if (body.b("via_biometric") != true && !state.checkPassword(me(), body.s("password"))) fail(403, "Falsches Passwort")
        if (s["status"] != "pending") fail(409, "Anfrage ist schon entschieden")
        s["status"] = "approved"
        state.log("Neues Gerät für ${me()["fake_number"]} freigegeben")
        rec("status" to "approved")
    }

    // ── Registration ───────────────────────────────────────────────────────────────────────

    r.post("auth/register/otp", OPEN) {
        val phone = state.normalizePhone(need("phone_number"))
        if (state.userByPhone(phone) != null) fail(409, "Für diese Nummer gibt es schon ein Konto")
        state.sendCode("register", phone)
        rec("status" to "sent", "expires_in" to 600)
    }

    r.post("auth/register", OPEN) {
        val phone = state.normalizePhone(need("phone_number"))
        val name = need("name").trim()
        val password = need("password")
        if (password.length < 4) fail(400, "Passwort zu kurz (mindestens 4 Zeichen)")
        if (state.userByPhone(phone) != null) fail(409, "Für diese Nummer gibt es schon ein Konto")
        // The licence authority: this server has issued no licence, so it accepts none.
        if (body.s("license_date") != null || body.s("license_key") != null) fail(403, "Lizenz ungültig: dieser Schlüssel wurde nicht ausgestellt")
        if (!state.useCode("register", phone, body.s("sms_code"))) fail(400, "Falscher oder abgelaufener SMS-Code")
        val birth = body.s("birth_date")
        val u = state.createUser(
            name, password, phone,
            mapOf(
                "is_phone_verified" to true, "email" to body.s("email"), "public_key" to body.s("ecdh_public_key"),
                "is_child" to (body.b("is_child") == true), "birth_date" to birth,
            ),
        )
        body.s("invitation_token")?.let { t -> redeemOnRegistration(u, t) }
        state.log("Registriert: ${u["fake_number"]} ($name)")
        Reply(201, rec("user_id" to u["id"], "fake_number" to u["fake_number"], "lethe_id" to u["lethe_id"]))
    }

    // ── Passwords ─────────────────────────────────────────────────────────────────────────

    r.post("auth/password/change") {
        val u = me()
        if (!state.checkPassword(u, body.s("current_password"))) fail(403, "Aktuelles Passwort falsch")
        val pw = need("new_password")
        if (pw.length < 4) fail(400, "Passwort zu kurz (mindestens 4 Zeichen)")
        u["password_hash"] = state.hash(pw)
        val device = state.tokens[token]?.str("device_id")
        state.revokeTokens(myId)
        rec("access_token" to state.issueToken(myId, device), "token_type" to "bearer", "user_id" to myId)
    }

    r.post("auth/password/forgot", OPEN) {
        val u = state.userByPhone(need("phone_number")) ?: fail(404, "Kein Konto mit dieser Nummer")
        state.sendCode("reset", u["phone_number"] as String)
        null
    }
    r.post("auth/password/verify-code", OPEN) {
        val u = state.userByPhone(need("phone_number")) ?: fail(404, "Kein Konto mit dieser Nummer")
        if (!state.useCode("reset", u["phone_number"] as String, need("code"))) fail(400, "Falscher oder abgelaufener Code")
        rec("reset_token" to state.newResetToken(u["id"] as String))
    }
    r.post("auth/password/reset", OPEN) {
        val userId = state.resetTokens.remove(need("reset_token")) ?: fail(400, "Reset-Token ungültig")
        val pw = need("new_password")
        if (pw.length < 4) fail(400, "Passwort zu kurz (mindestens 4 Zeichen)")
        state.needUser(userId)["password_hash"] = state.hash(pw)
        state.revokeTokens(userId)
        null
    }
    r.post("auth/password/reset-email", OPEN) {
        val u = state.userByPhone(need("phone_number")) ?: fail(404, "Kein Konto mit dieser Nummer")
        val email = need("email").trim()
        if (!email.equals(u.str("email"), ignoreCase = true)) fail(404, "E-Mail-Adresse passt nicht zum Konto")
        state.sendCode("reset-email", u["phone_number"] as String, "E-Mail")
        rec("status" to "sent", "masked_email" to maskEmail(email))
    }
    r.post("auth/password/reset-email/verify", OPEN) {
        val u = state.userByPhone(need("phone_number")) ?: fail(404, "Kein Konto mit dieser Nummer")
        if (!state.useCode("reset-email", u["phone_number"] as String, need("code"))) fail(400, "Falscher oder abgelaufener Code")
        rec("reset_token" to state.newResetToken(u["id"] as String))
    }
    r.post("auth/password/reset-device", OPEN) {
        val u = state.userByPhone(need("phone_number")) ?: fail(404, "Kein Konto mit dieser Nummer")
        val req = state.resetRequests.add("request_id" to newId(), "user_id" to u["id"], "device_name" to "Neues Gerät", "status" to "pending")
        req["request_id"] = req["id"]
        push(u["id"] as String, "password_reset_request", rec("request_id" to req["id"], "device_name" to req["device_name"]), null)
        rec("request_id" to req["id"])
    }
    r.get("auth/password/reset-device/{requestId}", OPEN) {
        val req = state.resetRequests.need(p("requestId"), "Anfrage")
        val created = parseInstant(req["created_at"])
        if (req["status"] == "pending" && created != null && created.plusSeconds(600).isBefore(Instant.now())) req["status"] = "expired"
        pick(req, "request_id", "device_name", "status", "created_at", "reset_token")
    }
    r.post("auth/password/reset-device/{requestId}/approve") {
        val req = state.resetRequests.need(p("requestId"), "Anfrage")
        if (req["user_id"] != myId) fail(403, "Nicht dein Konto")
        if (req["status"] != "pending") fail(409, "Anfrage ist schon entschieden")
        req["status"] = "approved"
        req["reset_token"] = state.newResetToken(myId)
        null
    }

    // Recovery keys: the account's "recovery_key_hash" (and optional question/answer); the API has no call that sets them.
    r.get("auth/recovery/{requestId}/question", OPEN) {
        val u = state.userByPhone(p("requestId")) ?: state.user(p("requestId")) ?: fail(404, "Kein Konto")
        rec("question" to u["recovery_question"])
    }
    r.post("auth/recovery/verify", OPEN) {
        val u = state.userByPhone(need("phone_number")) ?: fail(404, "Kein Konto mit dieser Nummer")
        val keyHash = u.str("recovery_key_hash") ?: fail(400, "Für dieses Konto ist kein Wiederherstellungsschlüssel hinterlegt")
        if (state.hash(need("recovery_key").trim()) != keyHash) fail(403, "Wiederherstellungsschlüssel falsch")
        u.str("recovery_answer_hash")?.let { if (state.hash(body.s("answer").orEmpty().trim().lowercase()) != it) fail(403, "Antwort falsch") }
        rec("reset_token" to state.newResetToken(u["id"] as String))
    }

    r.post("auth/password/temp-sms", OPEN) {
        val u = state.userByPhone(need("phone_number")) ?: fail(404, "Kein Konto mit dieser Nummer")
        val age = state.ageOf(u.str("birth_date"))
        if (age == null || age != body.i("age")) fail(403, "Alter stimmt nicht überein")
        val temp = state.token(4)
        u["password_hash"] = state.hash(temp)
        state.revokeTokens(u["id"] as String)
        if (state.options.printCodes) println("[SMS an ${u["phone_number"]}] Temporäres Passwort: $temp")
        state.log("Temporäres Passwort an ${u["phone_number"]} gesendet")
        null
    }

    // ── Phone number and QR logins ─────────────────────────────────────────────────────────

    r.post("auth/phone/otp") {
        val phone = state.normalizePhone(need("phone_e164"))
        state.userByPhone(phone)?.let { if (it["id"] != myId) fail(409, "Nummer gehört zu einem anderen Konto") }
        state.sendCode("phone:$myId", phone)
        null
    }
    r.post("auth/phone/confirm") {
        val phone = state.normalizePhone(need("phone_e164"))
        if (!state.useCode("phone:$myId", phone, need("code"))) return@post rec("success" to false, "detail" to "Falscher oder abgelaufener Code")
        state.userByPhone(phone)?.let { if (it["id"] != myId) fail(409, "Nummer gehört zu einem anderen Konto") }
        me()["phone_number"] = phone
        me()["is_phone_verified"] = true
        rec("success" to true)
    }

    r.get("auth/qr/details") {
        val key = q("wallet_key") ?: fail(400, "wallet_key fehlt")
        val req = state.qrRequests.add("user_id" to myId, "wallet_key_hash" to state.hash(key), "status" to "pending")
        rec("wallet_address_hash" to state.hash(key), "qr_request_id" to req["id"])
    }
    r.post("auth/qr/scan") {
        body.s("qr_request_id")?.let { id ->
            val req = state.qrRequests.need(id, "QR-Anfrage")
            if (req["user_id"] != myId) fail(403, "Nicht deine Anfrage")
            req["status"] = "scanned"
        }
        state.linkedDevices.add(
            "user_id" to myId, "device_name" to need("device_name"), "web_token" to need("token"),
            "web_public_key" to null, "last_seen" to now(),
        )
        null
    }
    r.post("auth/qr/confirm") {
        val t = need("token")
        val approve = body.b("approve") == true
        val existing = state.linkedDevices.first { it["user_id"] == myId && it["web_token"] == t }
        when {
            approve && existing == null -> state.linkedDevices.add(
                "user_id" to myId, "device_name" to (body.s("device_name") ?: "Web"), "web_token" to t, "last_seen" to now(),
            )
            !approve && existing != null -> state.linkedDevices.remove(existing["id"] as String)
        }
        null
    }

    // ── Own account ────────────────────────────────────────────────────────────────────────

    r.get("users/me") { state.meView(me()) }
    r.patch("users/me") {
        val u = me()
        u["name"] = need("name").trim()
        body.s("bio")?.let { u["info"] = it }
        for (k in listOf("links", "instagram", "tiktok", "youtube")) body.s(k)?.let { u[k] = it }
        state.contactIds(myId).forEach { push(it, "contact_updated", rec("user_id" to myId)) }
        pick(u, "id", "name", "info", "links", "instagram", "tiktok", "youtube")
    }
    r.delete("users/me") {
        val id = myId
        state.contactIds(id).forEach { push(it, "contact_updated", rec("user_id" to id)) }
        state.deleteUser(id)
        kicks += id
        state.log("Konto gelöscht: $id")
        null
    }
    r.post("users/{userId}/profile-image") {
        val u = if (p("userId") == myId) me() else if (me().flag("is_admin")) state.needUser(p("userId")) else fail(403, "Nicht dein Profil")
        val url = state.store("profiles", file(), myId)
        u["profile_image_url"] = url
        state.contactIds(u["id"] as String).forEach { push(it, "contact_updated", rec("user_id" to u["id"])) }
        rec("url" to url)
    }
    r.put("users/me/privacy") {
        me()["show_online_status"] = body.b("show_online_status") ?: true
        me()["show_read_receipts"] = body.b("read_receipts_enabled") ?: true
        body.b("status_visible")?.let { me()["status_visible"] = it }
        null
    }
    r.put("users/me/status-permitted") {
        me()["status_permitted"] = body.strs("ids")?.let { gson.toJson(it) }
        null
    }
    r.put("users/me/p2p") { me()["p2p_internet_enabled"] = body.b("p2p_internet_enabled") == true; null }
    r.put("users/me/busy") { me()["is_busy"] = body.b("is_busy") == true; null }
    r.get("users/me/animation") { rec("animation" to me()["animation"]) }
    r.put("users/me/animation") { me()["animation"] = need("animation"); null }

    r.post("users/me/age-verification") {
        val f = file()
        if (f.bytes.isEmpty()) fail(400, "Ausweisfoto ist leer")
        val age = state.ageOf(body.s("birthdate")) ?: return@post Reply(400, rec("success" to false, "message" to "Geburtsdatum unlesbar"))
        val u = me()
        u["birth_date"] = body.s("birthdate")
        u["age_verified"] = true
        u["is_18_verified"] = age >= 18
        state.store("age-verification", f, myId)
        rec("success" to true, "message" to "Alter bestätigt: $age", "age" to age, "is_18" to (age >= 18))
    }
    r.post("users/me/verification/buy") {
        val u = me()
        if (u.flag("is_verified")) fail(400, "Schon verifiziert")
        state.charge(u, Prices.VERIFICATION, "Verifizierung")
        u["is_verified"] = true
        null
    }
    r.get("users/me/stealth-screenshots") { rec("remaining" to me().int("stealth_screenshots"), "styx" to me().int("styx")) }
    r.post("users/me/stealth-screenshots/buy") {
        val u = me()
        state.charge(u, Prices.STEALTH_SCREENSHOTS, "Stealth-Screenshots")
        state.credit(u, "stealth_screenshots", Prices.STEALTH_SCREENSHOTS_COUNT)
        rec("remaining" to u.int("stealth_screenshots"), "styx" to u.int("styx"))
    }

    r.get("users/by-phone", OPEN) { state.publicView(state.userByPhone(q("phone") ?: fail(400, "phone fehlt")) ?: fail(404, "Kein Konto mit dieser Nummer")) }
    r.get("users/{userId}/status") {
        val u = state.needUser(p("userId"))
        val visible = u["show_online_status"] != false
        rec(
            "is_online" to if (visible) (u["id"] in state.online && u["presence_online"] != false) else null,
            "last_active" to if (visible) u["last_active"] else null,
            "is_busy" to u.flag("is_busy"),
        )
    }
    r.get("users/{userId}") { state.publicView(state.user(p("userId")) ?: fail(404, "Nutzer nicht gefunden")) }

    // ── Server information ────────────────────────────────────────────────────────────────

    r.get("app/version", OPEN) { rec("version" to state.options.appVersion, "apk_url" to "", "changelog" to null) }
    // This server has no backup server and no onion service.
    r.get("network/info", OPEN) { rec("backup_url" to null, "onion_address" to null) }
    r.get("server/settings", OPEN) { rec("only_iris" to state.onlyIris) }
    r.get("giphy/key") { rec("api_key" to state.giphyKey, "base_url" to "$origin/") }
    r.get("turn/credentials") {
        // Time-limited TURN credentials (user "expiry:userId", password HMAC-SHA1); no TURN server runs here.
        val ttl = 86_400L
        val username = "${Instant.now().epochSecond + ttl}:$myId"
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(state.giphyKey.toByteArray(), "HmacSHA1")) }
        rec("username" to username, "password" to java.util.Base64.getEncoder().encodeToString(mac.doFinal(username.toByteArray())), "urls" to emptyList<String>(), "ttl" to ttl)
    }

    // ── Keys ───────────────────────────────────────────────────────────────────────────────

    r.put("keys/ecdh") {
        val u = me()
        val old = u["public_key"]
        u["public_key"] = need("ecdh_public_key")
        body.s("signing_public_key")?.let { u["signing_public_key"] = it }
        if (body.b("notify_contacts") == true || (body.b("is_rotation") == true && old != u["public_key"])) {
            keyRotated(u["public_key"])
        }
        null
    }
    r.put("keys/public") {
        // A new key goes to the contacts as a rotation does (keys/ecdh).
        body.s("public_key")?.let { if (me()["public_key"] != it) keyRotated(it); me()["public_key"] = it }
        body.s("signing_public_key")?.let { me()["signing_public_key"] = it }
        null
    }
    r.get("keys/backup") { rec("encrypted_blob" to me()["key_backup"], "updated_at" to me()["key_backup_at"]) }
    r.put("keys/backup") { me()["key_backup"] = need("encrypted_key"); me()["key_backup_at"] = now(); null }
    r.get("keys/umk") { rec("has_umk" to (me()["encrypted_umk"] != null), "encrypted_umk" to me()["encrypted_umk"]) }
    r.put("keys/umk") { me()["encrypted_umk"] = need("encrypted_umk"); null }
    r.get("keys/umk/{contactId}") { rec("has_umk" to (state.needUser(p("contactId"))["encrypted_umk"] != null)) }
    r.post("keys/handshake/renew") {
        val target = state.needUser(need("target_user_id"))["id"] as String
        push(target, "handshake_renew_request", rec("from_user_id" to myId, "from_fake_number" to me()["fake_number"],
            "from_name" to me()["name"], "requester_public_key" to me()["public_key"]))
        rec("status" to if (target in state.online) "delivered" else "queued")
    }
    r.post("keys/handshake/respond") {
        val target = state.needUser(need("target_user_id"))["id"] as String
        val action = need("action")
        if (action !in setOf("accept", "decline")) fail(400, "action muss accept oder decline sein")
        push(target, "handshake_renew_response", rec("from_user_id" to myId, "action" to action))
        null
    }
    r.post("messages/reencrypt") {
        body.el("items")?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { e ->
            val o = e.asJsonObject
            val m = state.messages[o.s("message_id")] ?: return@forEach
            if (m["sender_id"] == myId || m["receiver_id"] == myId) m["content_blob"] = o.s("content_blob")
        }
        null
    }

    // ── Devices ───────────────────────────────────────────────────────────────────────────

    r.get("devices/linked") { state.linkedDevices.filter { it["user_id"] == myId }.map { pick(it, "id", "device_name", "web_public_key", "created_at", "last_seen") } }
    r.delete("devices/linked/{deviceId}") {
        val d = state.linkedDevices.need(p("deviceId"), "Gerät")
        if (d["user_id"] != myId) fail(404, "Gerät nicht gefunden")
        state.linkedDevices.remove(d["id"] as String)
        null
    }
    // Devices with an open session (a valid token), and all devices the account has logged in from.
    r.get("devices") {
        val active = state.tokens.values.filter { it["user_id"] == myId }.mapNotNull { it.str("device_id") }.toSet()
        rec("devices" to state.knownDevices.filter { it["user_id"] == myId && it["id"] in active }.map {
            rec("device_id" to it["id"], "device_name" to it["device_name"], "created_at" to it["created_at"], "last_seen" to it["last_login_at"])
        })
    }
    r.delete("devices/{deviceId}") {
        val d = state.knownDevices.need(p("deviceId"), "Gerät")
        if (d["user_id"] != myId) fail(404, "Gerät nicht gefunden")
        state.tokens.entries.removeIf { it.value["device_id"] == d["id"] }
        null
    }
    r.get("devices/known") {
        rec("devices" to state.knownDevices.filter { it["user_id"] == myId }.map { pick(it, "id", "device_name", "last_login_at") })
    }
    r.delete("devices/known/{deviceId}") {
        val d = state.knownDevices.need(p("deviceId"), "Gerät")
        if (d["user_id"] != myId) fail(404, "Gerät nicht gefunden")
        state.knownDevices.remove(d["id"] as String)
        state.tokens.entries.removeIf { it.value["device_id"] == d["id"] }
        null
    }

    // ── Push ──────────────────────────────────────────────────────────────────────────────

    r.put("push/fcm-token") {
        if (state.onlyIris && body.s("transport") != "iris") fail(409, "Der Server nimmt nur Iris-Push an")
        me()["fcm_token"] = body.s("fcm_token"); me()["push_transport"] = body.s("transport") ?: "fcm"
        null
    }
    r.post("push/iris-tokens") {
        val t = state.irisTokens.add("user_id" to myId, "token" to state.token(), "package_name" to need("package_name"))
        irisView(t)
    }
    r.get("push/iris-tokens") { state.irisTokens.filter { it["user_id"] == myId }.map { irisView(it) } }
    r.delete("push/iris-tokens/{tokenId}") {
        val t = state.irisTokens.need(p("tokenId"), "Token")
        if (t["user_id"] != myId) fail(404, "Token nicht gefunden")
        state.irisTokens.remove(t["id"] as String)
        null
    }
}

/** Tells the contacts of the signed-in user about their new public key. */
private fun Ctx.keyRotated(key: Any?) =
    state.contactIds(myId).forEach { push(it, "key_rotated", rec("user_id" to myId, "new_public_key" to key)) }

/** Iris tokens: "connected" while the owner has a WebSocket open (the server has no separate push daemon). */
private fun Ctx.irisView(t: Rec) = pick(t, "id", "token", "package_name", "created_at").also {
    it["connected"] = t["user_id"] in state.online
    it["daemon_installed"] = false
}

private fun maskEmail(email: String): String {
    val (local, domain) = email.split('@', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
    return local.take(1) + "***" + (if (domain.isNotEmpty()) "@$domain" else "")
}

/** The account for a login with [password] from the body; 401 for an unknown login or a wrong password. */
private fun Ctx.checkedUser(u: Rec?): Rec {
    if (u == null || u.flag("is_system") || !state.checkPassword(u, body.s("password"))) fail(401, "Falsche Zugangsdaten")
    if (u.flag("is_blocked")) fail(403, "Konto gesperrt")
    return u
}

/**
 * Login: right password and a known device (or the account's first device) give the tokens; an
 * unknown device gets 202 with a session token, to be confirmed by SMS code or, while the account
 * is online elsewhere or reachable there by push (an Iris token), by approval on that device.
 */
private fun Ctx.login(found: Rec?): Any {
    val u = checkedUser(found)
    val fp = body.s("device_fingerprint")?.takeIf { it.isNotBlank() }
    val userId = u["id"] as String
    val devices = state.knownDevices.filter { it["user_id"] == userId }
    val known = devices.firstOrNull { it["fingerprint"] == fp }
    if (devices.isNotEmpty() && known == null) {
        val method = if (userId in state.online || state.irisTokens.first { it["user_id"] == userId } != null) "messenger" else "sms"
        val s = newDeviceSession(u, fp, method)
        state.log("Neues Gerät bei ${u["fake_number"]}: Bestätigung per $method")
        return Reply(202, rec("new_device" to true, "session_token" to s["session_token"], "auth_method" to method))
    }
    val device = knowDevice(u, fp)
    return rec("access_token" to state.issueToken(userId, device), "token_type" to "bearer", "user_id" to userId)
}

/** Starts a new-device confirmation: a code "by SMS" and, for "messenger", a request to the other devices. */
private fun Ctx.newDeviceSession(u: Rec, fp: String?, method: String): Rec {
    val s = state.deviceSessions.add(
        "session_token" to state.token(), "request_id" to newId(), "user_id" to u["id"], "fingerprint" to fp,
        "status" to "pending", "method" to method,
    )
    state.sendCode("device", s["session_token"] as String, to = u.str("phone_number") ?: u["fake_number"] as String)
    if (method == "messenger") {
        push(u["id"] as String, "device_auth_request", rec("request_id" to s["request_id"], "device_name" to "Neues Gerät", "created_at" to s["created_at"]), null)
    }
    return s
}

private fun Ctx.deviceSession(token: String): Rec {
    val s = state.deviceSessions.first { it["session_token"] == token } ?: fail(404, "Sitzung unbekannt")
    val created = parseInstant(s["created_at"])!!
    if (created.plusSeconds(900).isBefore(Instant.now())) {
        state.deviceSessions.remove(s["id"] as String)
        fail(410, "Sitzung abgelaufen")
    }
    return s
}

/** Registers [fp] as a known device of [u] (updating its last login); its id, or null without a fingerprint. */
private fun Ctx.knowDevice(u: Rec, fp: String?): String? {
    if (fp.isNullOrBlank()) return null
    val d = state.knownDevices.first { it["user_id"] == u["id"] && it["fingerprint"] == fp }
        ?: state.knownDevices.add("user_id" to u["id"], "fingerprint" to fp, "device_name" to "Gerät ${fp.take(6)}")
    d["last_login_at"] = now()
    return d["id"] as String
}

/** An invitation token given at registration: a contact invite or a family invite. */
private fun Ctx.redeemOnRegistration(u: Rec, token: String) {
    val uid = u["id"] as String
    state.invites.first { it["token"] == token }?.let { inv ->
        connect(state, inv["user_id"] as String, uid)
        push(inv["user_id"] as String, "contact_accepted", rec("user_id" to uid))
        return
    }
    state.families.first { it["invite_token"] == token && it["status"] == "pending" && it["child_id"] == null }?.let { f ->
        f["child_id"] = uid; f["status"] = "active"; u["is_child"] = true
        push(f["parent_id"] as String, "family_updated", rec("relation_id" to f["id"]))
    }
}

/** Makes [a] and [b] contacts of each other. */
fun connect(state: State, a: String, b: String, anonymous: Boolean = false) {
    for ((x, y) in listOf(a to b, b to a)) {
        val l = state.link(x, y) ?: state.contacts.add("owner_id" to x, "partner_id" to y)
        l["status"] = "accepted"
        l["is_anonymous"] = anonymous
    }
}
