// Stand-in for the app's backend server: support tickets and the admin area (server state, user
// management, reports, tickets, creator applications, announcements) over the same in-memory
// state. Admin calls need an account with the admin role.
package com.pellavio.stub

import com.pellavio.stub.Access.ADMIN
import com.pellavio.stub.Access.OPEN
import java.lang.management.ManagementFactory
import java.time.Duration
import java.time.Instant

fun adminRoutes(r: Router, hub: ChatHub) {
    // ── Support ───────────────────────────────────────────────────────────────────────────

    r.post("support/tickets") {
        val urls = files.map { state.store("support", it, myId) }
        state.tickets.add("user_id" to myId, "category" to need("category"), "title" to need("title"), "description" to need("description"),
            "status" to "open", "attachments" to urls, "replies" to mutableListOf<Any?>(), "updated_at" to now())
        null
    }
    r.post("support/otp-tickets", OPEN) {
        val phone = state.normalizePhone(need("phone_number"))
        state.tickets.add("user_id" to state.userByPhone(phone)?.get("id"), "category" to "otp", "title" to "SMS-Code kommt nicht an ($phone)",
            "description" to need("message"), "status" to "open", "attachments" to emptyList<String>(), "replies" to mutableListOf<Any?>(),
            "updated_at" to now(), "phone_number" to phone)
        null
    }
    r.get("support/tickets/mine") { state.tickets.filter { it["user_id"] == myId }.reversed().map { ticketView(state, it) } }
    r.post("support/tickets/{ticketId}/replies") {
        val t = myTicket()
        t.list("replies") += rec("message" to need("message"), "from_admin" to false, "created_at" to now())
        t["status"] = "open"; t["updated_at"] = now()
        null
    }
    r.delete("support/tickets/{ticketId}") { state.tickets.remove(myTicket()["id"] as String); null }

    // ── Server ────────────────────────────────────────────────────────────────────────────

    // No TURN server runs beside this server.
    r.get("admin/status", ADMIN) { rec("server" to "online", "turn" to "offline") }
    r.get("admin/stats", ADMIN) {
        val dayAgo = Instant.now().minusSeconds(86_400)
        val people = state.users.filter { !it.flag("is_system") }
        rec("total_users" to people.size,
            "active_users" to people.count { it["id"] in state.online || parseInstant(it["last_active"])?.isAfter(dayAgo) == true })
    }
    r.get("admin/server-info", ADMIN) {
        val rt = Runtime.getRuntime()
        val os = ManagementFactory.getOperatingSystemMXBean()
        val disk = state.mediaDir.toFile()
        rec("version" to state.options.appVersion, "uptime_seconds" to Duration.between(state.startedAt, Instant.now()).seconds,
            "cpu_percent" to (os.systemLoadAverage.takeIf { it >= 0 }?.let { it * 100 / os.availableProcessors } ?: 0.0),
            "memory_used_mb" to (rt.totalMemory() - rt.freeMemory()) / 1_048_576, "memory_total_mb" to rt.maxMemory() / 1_048_576,
            "disk_used_gb" to (disk.totalSpace - disk.usableSpace) / 1e9, "disk_total_gb" to disk.totalSpace / 1e9,
            "active_connections" to hub.connectionCount())
    }
    r.get("admin/logs", ADMIN) {
        val n = q("lines")?.toIntOrNull()?.coerceIn(1, 2000) ?: 100
        rec("lines" to synchronized(state.log) { state.log.toList().takeLast(n) })
    }
    // A restart keeps the in-memory state (it would be lost otherwise) and drops every connection; clients reconnect.
    r.post("admin/restart", ADMIN) { state.log("Neustart angefordert von ${me()["fake_number"]}: alle Verbindungen getrennt"); kicks += null; null }
    r.post("admin/turn/restart", ADMIN) { fail(503, "Kein TURN-Server an diesem Server") }
    r.post("admin/heal-database", ADMIN) {
        val ids = state.users.rows.keys
        val fixed = state.contacts.removeIf { it["owner_id"] !in ids || it["partner_id"] !in ids } +
            state.blocks.removeIf { it["owner_id"] !in ids || it["blocked_id"] !in ids } +
            state.messages.removeIf { it["sender_id"] !in ids } +
            state.groups.all().sumOf { g -> g.map("members").keys.filter { it !in ids }.onEach { g.map("members").remove(it) }.size } +
            state.groups.removeIf { it.map("members").isEmpty() }
        state.log("Datenbank geprüft: $fixed verwaiste Einträge entfernt")
        null
    }
    // Codes go to the server's console in place of an SMS gateway.
    r.get("admin/sms-gateway", ADMIN) { rec("is_active" to state.options.printCodes, "gateway_reachable" to state.options.printCodes, "queue_size" to 0) }
    r.post("admin/sms-gateway/restart", ADMIN) { state.log("SMS-Ausgabe (Konsole) neu gestartet"); null }
    r.put("admin/server-settings", ADMIN) { state.onlyIris = body.b("only_iris") == true; null }

    // One instance: this server; no backup instances.
    r.get("admin/instances", ADMIN) {
        rec("instances" to listOf(rec("id" to "1", "port" to (origin.substringAfterLast(':').toIntOrNull() ?: state.options.port),
            "online" to true, "active_connections" to hub.connectionCount(), "type" to "primary")))
    }
    r.post("admin/instances/{instanceId}/start", ADMIN) { if (p("instanceId") != "1") fail(404, "Instanz unbekannt"); null }
    r.post("admin/instances/{instanceId}/stop", ADMIN) {
        if (p("instanceId") != "1") fail(404, "Instanz unbekannt")
        fail(409, "Die einzige Instanz kann sich nicht selbst stoppen")
    }
    r.post("admin/backup-instances/{instanceId}/start", ADMIN) { fail(404, "Keine Backup-Instanz") }
    r.post("admin/backup-instances/{instanceId}/stop", ADMIN) { fail(404, "Keine Backup-Instanz") }
    r.post("admin/failover/status", ADMIN) { rec("output" to "Primär: online (${hub.connectionCount()} Verbindungen)\nBackup: keine konfiguriert") }
    r.post("admin/failover/promote", ADMIN) { rec("output" to "Kein Backup vorhanden – nichts umzuschalten") }
    r.post("admin/failover/recover", ADMIN) { rec("output" to "Primär läuft – nichts wiederherzustellen") }

    r.get("admin/panel-password", ADMIN) { rec("is_set" to (state.panelPasswordHash != null)) }
    r.put("admin/panel-password", ADMIN) {
        val pw = need("password")
        if (pw.length < 6) fail(400, "Mindestens 6 Zeichen")
        state.panelPasswordHash = state.hash(pw)
        null
    }
    r.post("admin/panel-password/verify", ADMIN) {
        val hash = state.panelPasswordHash ?: fail(428, "Kein Backend-Passwort festgelegt")
        if (state.hash(need("password")) != hash) fail(403, "Falsches Passwort")
        null
    }
    r.get("admin/diamond-rate", ADMIN) { rec("diamond_to_euro_rate" to state.diamondRate) }
    r.put("admin/diamond-rate", ADMIN) {
        val rate = body.d("diamond_to_euro_rate") ?: fail(400, "diamond_to_euro_rate fehlt")
        if (rate <= 0) fail(400, "Kurs muss positiv sein")
        state.diamondRate = rate
        rec("diamond_to_euro_rate" to rate)
    }

    // ── Users ─────────────────────────────────────────────────────────────────────────────

    r.get("admin/users", ADMIN) {
        val q = q("q").orEmpty().lowercase()
        state.users.filter { u ->
            !u.flag("is_system") && (q.isEmpty() || listOf("id", "fake_number", "name", "phone_number", "lethe_id").any { u.str(it)?.lowercase()?.contains(q) == true })
        }.take(100).map { state.adminView(it) }
    }
    r.post("admin/users", ADMIN) {
        val fake = need("fake_number")
        if (state.userByLogin(fake) != null) fail(409, "Fake-Nummer vergeben")
        body.s("phone_number")?.let { if (state.userByPhone(it) != null) fail(409, "Telefonnummer vergeben") }
        val u = state.createUser(need("name"), need("password"), body.s("phone_number"), mapOf(
            "admin_added" to true, "is_admin" to (body.b("is_admin") == true), "is_moderator" to (body.b("is_moderator") == true),
            "is_creator" to (body.b("is_creator") == true), "is_phone_verified" to (body.s("phone_number") != null)))
        u["fake_number"] = fake
        state.log("Admin ${me()["fake_number"]} legte Konto $fake an")
        Reply(201, rec("id" to u["id"]))
    }
    r.get("admin/users/{userId}", ADMIN) { state.adminView(state.needUser(p("userId"))) }
    r.patch("admin/users/{userId}", ADMIN) {
        val u = state.needUser(p("userId"))
        body.s("fake_number")?.let { f -> if (state.userByLogin(f)?.get("id")?.let { it != u["id"] } == true) fail(409, "Fake-Nummer vergeben"); u["fake_number"] = f }
        body.s("phone_number")?.let { ph -> if (state.userByPhone(ph)?.get("id")?.let { it != u["id"] } == true) fail(409, "Telefonnummer vergeben"); u["phone_number"] = state.normalizePhone(ph) }
        body.s("lethe_id")?.let { l -> if (state.userByLogin(l)?.get("id")?.let { it != u["id"] } == true) fail(409, "LID vergeben"); u["lethe_id"] = l }
        body.s("password")?.let { u["password_hash"] = state.hash(it); state.revokeTokens(u["id"] as String) }
        body.i("styx")?.let { if (it < 0) fail(400, "Styx können nicht negativ sein"); state.log("Admin ${me()["fake_number"]}: Styx von ${u["fake_number"]} auf $it"); u["styx"] = it }
        for (k in listOf("name", "info", "instagram", "tiktok", "youtube")) body.s(k)?.let { u[k] = it }
        for (k in listOf("is_admin", "is_moderator", "is_creator", "is_blocked", "age_verified", "is_phone_verified", "is_verified",
            "show_online_status", "show_read_receipts", "status_visible")) body.b(k)?.let { u[k] = it }
        if (u.flag("is_blocked")) { state.revokeTokens(u["id"] as String); kicks += u["id"] as String }
        null
    }
    r.delete("admin/users/{userId}", ADMIN) {
        val id = state.needUser(p("userId"))["id"] as String
        if (id == myId) fail(400, "Eigenes Konto hier nicht löschbar")
        state.deleteUser(id)
        kicks += id
        null
    }
    r.post("admin/users/{userId}/block", ADMIN) {
        val u = state.needUser(p("userId"))
        if (u["id"] == myId) fail(400, "Eigenes Konto")
        u["is_blocked"] = true
        state.revokeTokens(u["id"] as String)
        kicks += u["id"] as String
        null
    }
    r.post("admin/users/{userId}/unblock", ADMIN) { state.needUser(p("userId"))["is_blocked"] = false; null }
    r.post("admin/users/{userId}/verify-age", ADMIN) { state.needUser(p("userId")).let { it["age_verified"] = true; it["is_18_verified"] = true }; null }
    r.post("admin/users/{userId}/make-creator", ADMIN) { state.needUser(p("userId"))["is_creator"] = true; null }
    r.post("admin/users/{userId}/make-moderator", ADMIN) { state.needUser(p("userId"))["is_moderator"] = true; null }
    r.post("admin/users/{userId}/remove-moderator", ADMIN) { state.needUser(p("userId"))["is_moderator"] = false; null }
    r.post("admin/users/{userId}/pre-release-access", ADMIN) {
        val u = state.needUser(p("userId"))
        u["has_pre_release_access"] = !u.flag("has_pre_release_access")
        rec("has_pre_release_access" to u["has_pre_release_access"])
    }
    r.post("admin/reset-users", ADMIN) {
        val gone = state.users.filter { !it.flag("is_admin") && !it.flag("is_system") }.map { it["id"] as String }
        gone.forEach { state.deleteUser(it); kicks += it }
        state.log("Admin ${me()["fake_number"]}: ${gone.size} Nutzer gelöscht")
        null
    }
    r.post("admin/reset-all", ADMIN) {
        state.log("Admin ${me()["fake_number"]}: alle Daten zurückgesetzt")
        state.resetAll()
        kicks += null
        null
    }

    r.post("admin/announce", ADMIN) {
        val content = need("content")
        val targets = when (val t = need("target_type")) {
            "all" -> state.users.filter { !it.flag("is_system") }
            "creators" -> state.users.filter { it.flag("is_creator") }
            "moderators" -> state.users.filter { it.flag("is_moderator") }
            "admins" -> state.users.filter { it.flag("is_admin") }
            "verified" -> state.users.filter { it.flag("is_verified") }
            // The admin screens show a user's Lethe number and Lethe-ID; the internal id works too.
            "specific" -> need("target_user_id").let { id -> listOf(state.userByLogin(id)?.takeUnless { it.flag("is_system") } ?: state.needUser(id)) }
            else -> fail(400, "Unbekannte Zielgruppe: $t")
        }
        val team = teamAccount(state)
        val teamId = team["id"] as String
        for (u in targets) {
            val id = u["id"] as String
            // The team account writes as a contact of everyone it reaches; the text stays in the chat history.
            connect(state, teamId, id)
            val m = state.messages.add("sender_id" to teamId, "receiver_id" to id, "group_id" to null, "content_blob" to content,
                "media_url" to null, "media_type" to "text", "timestamp" to now(), "is_pinned" to false, "delivered_at" to null, "read_at" to null)
            push(id, "message", rec("content_blob" to content, "media_type" to "text", "message_id" to m["id"], "timestamp" to m["timestamp"],
                "sender_name" to team["name"], "is_notification" to (body.b("is_notification") == true)), teamId)
            if (body.b("via_sms") == true && u["phone_number"] != null && state.options.printCodes) println("[SMS an ${u["phone_number"]}] $content")
        }
        rec("sent_to" to targets.size)
    }
    r.post("admin/lumis", ADMIN) {
        val type = need("lumis_type")
        state.users.filter { it["id"] in state.online }.forEach { push(it["id"] as String, "global_lumis", rec("lumis_type" to type), null) }
        null
    }

    r.get("admin/reports", ADMIN) {
        state.reports.filter { q("status") == null || it["status"] == q("status") }.reversed().map { rp ->
            pick(rp, "id", "reporter_id", "reported_user_id", "reason", "details", "context", "status", "created_at").also {
                it["reporter_name"] = state.name(rp.str("reporter_id")); it["reported_user_name"] = state.name(rp.str("reported_user_id"))
            }
        }
    }
    r.put("admin/reports/{reportId}/status", ADMIN) {
        val s = need("status")
        if (s !in setOf("open", "reviewed", "dismissed")) fail(400, "status muss open, reviewed oder dismissed sein")
        state.reports.need(p("reportId"), "Meldung")["status"] = s
        null
    }
    r.get("admin/support-tickets", ADMIN) {
        state.tickets.filter { q("status") == null || it["status"] == q("status") }.reversed().map { ticketView(state, it) }
    }
    r.post("admin/support-tickets/{ticketId}/reply", ADMIN) {
        val t = state.tickets.need(p("ticketId"), "Ticket")
        t.list("replies") += rec("message" to need("reply"), "from_admin" to true, "created_at" to now())
        body.s("new_status")?.let { t["status"] = it }
        t["updated_at"] = now()
        push(t.str("user_id"), "support_reply", rec("ticket_id" to t["id"]), null)
        null
    }
    r.put("admin/support-tickets/{ticketId}/status", ADMIN) {
        val t = state.tickets.need(p("ticketId"), "Ticket")
        t["status"] = need("status"); t["updated_at"] = now()
        null
    }
    r.get("admin/creator-applications", ADMIN) {
        state.applications.filter { q("status") == null || it["status"] == q("status") }.reversed().map { applicationView(state, it) }
    }
    r.post("admin/creator-applications/{applicationId}/review", ADMIN) {
        val a = state.applications.need(p("applicationId"), "Bewerbung")
        when (need("action")) {
            "approve" -> { a["status"] = "approved"; state.user(a.str("user_id"))?.set("is_creator", true) }
            "reject" -> a["status"] = "rejected"
            else -> fail(400, "action muss approve oder reject sein")
        }
        body.s("admin_note")?.let { a["admin_note"] = it }
        push(a.str("user_id"), "creator_application_update", rec("application_id" to a["id"], "status" to a["status"]), null)
        null
    }
    r.post("admin/creator-applications/{applicationId}/messages", ADMIN) {
        val a = state.applications.need(p("applicationId"), "Bewerbung")
        a.list("messages") += rec("message" to need("message"), "from_admin" to true, "created_at" to now())
        push(a.str("user_id"), "creator_application_update", rec("application_id" to a["id"], "status" to a["status"]), null)
        null
    }
}

private fun Ctx.myTicket(): Rec = state.tickets[p("ticketId")]?.takeIf { it["user_id"] == myId } ?: fail(404, "Ticket nicht gefunden")

private fun ticketView(state: State, t: Rec): Rec = pick(t, "id", "user_id", "category", "title", "description", "status", "attachments",
    "replies", "created_at", "updated_at").also { it["user_name"] = state.name(t.str("user_id")) ?: t["phone_number"] }
