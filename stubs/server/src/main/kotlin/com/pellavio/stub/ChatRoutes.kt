// Stand-in for the app's backend server: contacts, blocks, invites and bots; uploads; chat history,
// scheduled messages, polls, stickers and backups; call recordings and listening together; groups
// with their appointments; statuses.
package com.pellavio.stub

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

fun chatRoutes(r: Router) {
    // ── Contacts ───────────────────────────────────────────────────────────────────────────

    r.get("contacts") {
        state.contacts.filter { it["owner_id"] == myId && it["status"] == "accepted" }.mapNotNull { l ->
            val p = state.user(l.str("partner_id")) ?: return@mapNotNull null
            val anon = l.flag("is_anonymous")
            rec(
                "partner_id" to p["id"], "partner_fake_number" to if (anon) p["lethe_id"] else p["fake_number"],
                "partner_name" to if (anon) p["lethe_id"] else p["name"], "partner_public_key" to (p["public_key"] ?: ""),
                "partner_web_public_key" to state.linkedDevices.first { it["user_id"] == p["id"] && it["web_public_key"] != null }?.get("web_public_key"),
                "partner_image" to if (anon) null else p["profile_image_url"], "partner_is_bot" to p.flag("is_bot"),
                "is_anonymous" to anon, "partner_instagram" to p["instagram"], "partner_tiktok" to p["tiktok"],
                "partner_youtube" to p["youtube"], "partner_info" to p["info"], "partner_lethe_id" to p["lethe_id"],
                "partner_is_verified" to p.flag("is_verified"), "blocked_by_partner" to state.blocked(p["id"] as String, myId),
                "partner_p2p_enabled" to p.flag("p2p_internet_enabled"),
            )
        }
    }

    r.post("contacts") {
        val lid = body.s("target_lethe_id")
        if (lid != null) {
            val t = state.users.first { it["lethe_id"] == lid && !it.flag("is_system") } ?: fail(404, "LID unbekannt")
            if (t["id"] == myId) fail(400, "Das bist du selbst")
            connect(state, myId, t["id"] as String, anonymous = true)
            push(t["id"] as String, "contact_accepted", rec("user_id" to myId))
            return@post rec("status" to "anonymous_started", "partner_id" to t["id"], "partner_lethe_id" to lid)
        }
        val t = state.users.first { it["fake_number"] == need("fake_number") && !it.flag("is_system") } ?: fail(404, "Nummer unbekannt")
        val tid = t["id"] as String
        if (tid == myId) fail(400, "Das bist du selbst")
        if (state.blocked(tid, myId)) fail(403, "Kontaktanfrage nicht möglich")
        val theirs = state.link(tid, myId)
        if (theirs != null) {
            // They still have me (or asked me first): the contact is (re)established at once.
            connect(state, myId, tid, anonymous = false)
            push(tid, "contact_accepted", rec("user_id" to myId))
            return@post rec("status" to "reconnected", "partner_id" to tid)
        }
        val mine = state.link(myId, tid) ?: state.contacts.add("owner_id" to myId, "partner_id" to tid, "status" to "pending")
        if (mine["status"] == "accepted") return@post rec("status" to "reconnected", "partner_id" to tid)
        push(tid, "contact_request", rec("from_user_id" to myId, "contact_entry_id" to mine["id"]))
        rec("status" to "sent")
    }

    r.delete("contacts/{partnerId}") {
        val l = state.link(myId, p("partnerId")) ?: fail(404, "Kontakt nicht gefunden")
        state.contacts.remove(l["id"] as String)
        push(p("partnerId"), "contact_updated", rec("user_id" to myId))
        null
    }
    r.get("contacts/pending") {
        state.contacts.filter { it["partner_id"] == myId && it["status"] == "pending" && !state.blocked(myId, it["owner_id"] as String) }
            .mapNotNull { l ->
                val from = state.user(l.str("owner_id")) ?: return@mapNotNull null
                rec("contact_entry_id" to l["id"], "from_user_id" to from["id"], "from_fake_number" to from["fake_number"],
                    "from_name" to from["name"], "created_at" to l["created_at"])
            }
    }
    r.post("contacts/respond") {
        val l = state.contacts[need("entry_id")]?.takeIf { it["partner_id"] == myId && it["status"] == "pending" }
            ?: fail(404, "Anfrage nicht gefunden")
        val from = l["owner_id"] as String
        when (need("action")) {
            "accept" -> { connect(state, from, myId); push(from, "contact_accepted", rec("user_id" to myId)) }
            "reject", "decline" -> state.contacts.remove(l["id"] as String)
            else -> fail(400, "action muss accept oder reject sein")
        }
        null
    }
    r.post("contacts/lookup") {
        val wanted = body.strs("phone_numbers").orEmpty().associateBy { state.normalizePhone(it) }
        rec("matches" to state.users.filter { it["phone_number"] in wanted && it["id"] != myId && !it.flag("is_system") }.map { u ->
            rec("phone_number" to wanted[u["phone_number"]], "fake_number" to u["fake_number"], "user_id" to u["id"],
                "name" to u["name"], "profile_image_url" to u["profile_image_url"])
        })
    }

    r.get("blocks") {
        state.blocks.filter { it["owner_id"] == myId }.map { b ->
            val u = state.user(b.str("blocked_id"))
            rec("blocked_id" to b["blocked_id"], "name" to u?.get("name"), "fake_number" to u?.get("fake_number"),
                "profile_image_url" to u?.get("profile_image_url"), "blocked_at" to b["created_at"])
        }
    }
    r.post("blocks/unblock") {
        if (state.blocks.removeIf { it["owner_id"] == myId && it["blocked_id"] == need("blocked_id") } == 0) fail(404, "Nicht gesperrt")
        null
    }
    // A report also blocks the reported user for the reporter.
    r.post("reports") {
        val target = state.needUser(need("reported_user_id"))["id"] as String
        if (target == myId) fail(400, "Das bist du selbst")
        state.reports.add("reporter_id" to myId, "reported_user_id" to target, "reason" to need("reason"),
            "details" to (body.s("details") ?: ""), "context" to (body.s("context") ?: ""), "status" to "open")
        if (!state.blocked(myId, target)) state.blocks.add("owner_id" to myId, "blocked_id" to target)
        null
    }

    r.post("invites") {
        val inv = state.invites.add("user_id" to myId, "token" to state.token(8))
        rec("url" to "$origin/invite/${inv["token"]}", "token" to inv["token"])
    }
    r.post("invites/{token}/redeem") {
        val inv = state.invites.first { it["token"] == p("token") } ?: fail(404, "Einladung unbekannt")
        val from = state.user(inv.str("user_id")) ?: fail(404, "Einladung unbekannt")
        if (from["id"] == myId) fail(400, "Eigene Einladung")
        connect(state, from["id"] as String, myId)
        push(from["id"] as String, "contact_accepted", rec("user_id" to myId))
        rec("creator_fake_number" to from["fake_number"], "creator_name" to from["name"])
    }

    r.get("bots/search") {
        val q = q("q").orEmpty().lowercase()
        state.users.filter { it.flag("is_bot") && (q.isEmpty() || q in "${it["name"]} ${it["info"]}".lowercase()) }.map {
            rec("id" to it["id"], "name" to it["name"], "fake_number" to it["fake_number"], "description" to it["info"],
                "profile_image_url" to it["profile_image_url"])
        }
    }
    r.post("bots/{botFakeNumber}/chat") {
        val bot = state.users.first { it.flag("is_bot") && it["fake_number"] == p("botFakeNumber") } ?: fail(404, "Bot unbekannt")
        connect(state, myId, bot["id"] as String)
        rec("bot_id" to bot["id"], "bot_fake_number" to bot["fake_number"], "bot_name" to bot["name"],
            "bot_public_key" to (bot["public_key"] ?: ""), "bot_profile_image_url" to bot["profile_image_url"])
    }

    // ── Uploads and chat history ───────────────────────────────────────────────────────────

    // A song keeps its file name in its address, which the chat shows as its title (no tags are read here).
    r.post("media") {
        val f = file()
        val url = if (body.s("type") == "audio_music") state.store("audio_music/${newId()}", f.fileName.replace(' ', '_'), f.bytes, myId, keepName = true)
        else state.store(body.s("type") ?: "files", f, myId)
        rec("url" to url, "title" to f.fileName.substringBeforeLast('.'))
    }

    r.get("chats/{chatId}/messages") { history(p("chatId"), group = false, mediaOnly = false) }
    r.get("chats/{chatId}/media") { history(p("chatId"), group = false, mediaOnly = true) }
    r.post("chats/{chatId}/clear") { state.clearMarks["$myId:${p("chatId")}"] = lastMessageId() ?: ""; null }
    r.get("groups/{groupId}/messages") { history(p("groupId"), group = true, mediaOnly = false) }
    r.get("groups/{groupId}/media") { history(p("groupId"), group = true, mediaOnly = true) }
    r.post("groups/{groupId}/clear") { memberGroup(); state.clearMarks["$myId:${p("groupId")}"] = lastMessageId() ?: ""; null }

    r.post("messages/{messageId}/notified") {
        val m = state.messages.need(p("messageId"), "Nachricht")
        if (m["receiver_id"] == myId && m["delivered_at"] == null) {
            m["delivered_at"] = now()
            push(m.str("sender_id"), "delivered", rec("message_id" to m["id"]))
        }
        null
    }

    r.get("messages/scheduled") { state.scheduled.filter { it["user_id"] == myId && it["sent_at"] == null }.map { scheduledView(it) } }
    r.post("messages/scheduled") {
        val chat = need("chat_id")
        if (state.groups[chat]?.let { state.isMember(chat, myId) } != true && !state.isContact(myId, chat)) fail(404, "Chat nicht gefunden")
        val at = parseTime(need("scheduled_at")) ?: fail(400, "scheduled_at unlesbar")
        val s = state.scheduled.add(
            "user_id" to myId, "chat_id" to chat, "content" to need("content"), "scheduled_at" to at.toString(),
            "content_v2_self" to body.s("content_v2_self"), "content_v2_extra" to body.s("content_v2_extra"),
            "client_id" to need("client_id"), "media_type" to (body.s("media_type") ?: "text"),
            "reply_to_content" to body.s("reply_to_content"), "reply_to_sender_id" to body.s("reply_to_sender_id"),
            "reply_to_media_type" to body.s("reply_to_media_type"), "reply_to_message_id" to body.s("reply_to_message_id"),
        )
        scheduledView(s)
    }
    r.delete("messages/scheduled/{id}") {
        val s = state.scheduled[p("id")]?.takeIf { it["user_id"] == myId && it["sent_at"] == null } ?: fail(404, "Geplante Nachricht nicht gefunden")
        state.scheduled.remove(s["id"] as String)
        null
    }

    // ── Polls ──────────────────────────────────────────────────────────────────────────────

    r.post("polls") {
        val options = body.strs("options").orEmpty().filter { it.isNotBlank() }
        if (options.size < 2) fail(400, "Mindestens zwei Optionen")
        val to = need("receiver_id")
        if (state.groups[to] == null && state.user(to) == null) fail(404, "Empfänger unbekannt")
        val poll = state.polls.add("question" to need("question"), "options" to options, "created_by" to myId, "receiver_id" to to,
            "allow_multiple_choice" to (body.b("allow_multiple_choice") == true), "votes" to linkedMapOf<String, Any?>())
        pollView(poll)
    }
    r.get("polls/{pollId}") { pollView(poll()) }
    r.post("polls/{pollId}/vote") {
        val poll = poll()
        val idx = body.i("option_index") ?: fail(400, "option_index fehlt")
        if (idx !in (poll["options"] as List<*>).indices) fail(400, "Ungültige Option")
        @Suppress("UNCHECKED_CAST")
        val mine = poll.map("votes").getOrPut(myId) { mutableListOf<Int>() } as MutableList<Int>
        if (if (poll.flag("allow_multiple_choice")) idx in mine else mine.isNotEmpty()) fail(409, "Schon abgestimmt")
        mine += idx
        pollParties(poll).filter { it != myId }.forEach { push(it, "poll_update", rec("poll_id" to poll["id"])) }
        null
    }

    // ── 3D files, stickers, backups ────────────────────────────────────────────────────────

    r.post("media/3d") {
        val f = file()
        rec("file_url" to state.store("3d", f, myId), "filename" to f.fileName, "file_size" to f.bytes.size.toLong())
    }
    r.post("media/3d/purchase") {
        val m = state.messages.need(need("message_id"), "Nachricht")
        val seller = m["sender_id"] as String
        val buyer = me()
        if (seller == myId) fail(400, "Eigene Datei")
        val inChat = m["receiver_id"] == myId || (m.str("group_id")?.let { state.isMember(it, myId) } == true)
        if (!inChat) fail(403, "Nicht dein Chat")
        val price = runCatching { com.google.gson.JsonParser.parseString(m.str("content_blob")).asJsonObject.i("price") }.getOrNull()
            ?: fail(400, "Die Nachricht nennt keinen Preis")
        if (myId in m.list("purchased_by")) return@post rec("success" to true, "new_balance" to buyer.int("styx"), "message" to "Bereits gekauft")
        state.charge(buyer, price, "3D-Datei")
        state.user(seller)?.let { state.credit(it, "styx", price) }
        m.list("purchased_by") += myId
        rec("success" to true, "new_balance" to buyer.int("styx"), "message" to "Gekauft für $price Styx")
    }

    r.get("stickers") { state.stickers.filter { it["user_id"] == myId }.map { pick(it, "id", "url", "created_at") } }
    r.post("stickers") { pick(state.stickers.add("user_id" to myId, "url" to state.store("stickers", file(), myId)), "id", "url", "created_at") }
    r.delete("stickers/{stickerId}") {
        val s = state.stickers[p("stickerId")]?.takeIf { it["user_id"] == myId } ?: fail(404, "Sticker nicht gefunden")
        state.stickers.remove(s["id"] as String)
        null
    }
    r.get("stickers/info") {
        val url = q("url") ?: fail(400, "url fehlt")
        val path = url.substringAfter("://").let { if (url.contains("://")) "/" + it.substringAfter('/') else it }
        val s = state.stickers.first { it["url"] == url || it["url"] == path } ?: fail(404, "Unbekannter Sticker")
        rec("sticker_id" to s["id"], "creator_id" to s["user_id"], "creator_username" to state.name(s.str("user_id")))
    }

    r.post("chat-backup/messages") {
        val mid = need("message_id")
        state.backups.removeIf { it["user_id"] == myId && it["message_id"] == mid }
        state.backups.add("user_id" to myId, "message_id" to mid, "content_blob" to need("content_blob"), "group_id" to body.s("group_id"))
        null
    }
    r.post("chat-backup/purge") { state.backups.removeIf { it["user_id"] == myId }; null }
    r.put("chat-backup/setting") { me()["chat_backup_enabled"] = body.b("enabled") == true; null }

    // ── Call recordings (no media server here: a stopped recording has no file) ────────────

    r.post("calls/recordings/start") {
        val partner = state.needUser(need("partner_id"))["id"] as String
        val rc = state.recordings.add("user_id" to myId, "partner_id" to partner, "call_type" to (body.s("call_type") ?: "audio"),
            "allow_partner_download" to (body.b("allow_partner_download") == true), "status" to "recording", "started_at" to now(), "duration_sec" to 0)
        push(partner, "call_recording", rec("recording_id" to rc["id"], "active" to true))
        rec("recording_id" to rc["id"], "whip_base" to "$origin/whip", "self_path" to "rec/${rc["id"]}/$myId", "partner_path" to "rec/${rc["id"]}/$partner")
    }
    r.post("calls/recordings/stop") {
        val rc = state.recordings[need("recording_id")]?.takeIf { it["user_id"] == myId } ?: fail(404, "Aufnahme nicht gefunden")
        rc["duration_sec"] = body.i("duration_sec") ?: 0
        rc["status"] = "failed"
        push(rc.str("partner_id"), "call_recording", rec("recording_id" to rc["id"], "active" to false))
        null
    }
    r.get("calls/recordings") {
        state.recordings.filter { it["user_id"] == myId || (it["partner_id"] == myId && it.flag("allow_partner_download")) }.map {
            pick(it, "id", "call_type", "started_at", "duration_sec", "status", "download_url").also { v ->
                v["partner_id"] = if (it["user_id"] == myId) it["partner_id"] else it["user_id"]
            }
        }
    }

    // ── Listening together ─────────────────────────────────────────────────────────────────

    r.get("listen-together/{chatId}/playlist") { rec("tracks" to state.playlists[chatKey(p("chatId"))]) }
    r.put("listen-together/{chatId}/playlist") {
        val chat = p("chatId")
        state.playlists[chatKey(chat)] = plain(body.el("tracks")) as? List<Any?> ?: fail(400, "tracks fehlt")
        if (state.groups[chat] != null) state.memberIds(chat).filter { it != myId }.forEach { push(it, "listen_together_playlist", rec("chat_id" to chat)) }
        else push(chat, "listen_together_playlist", rec("chat_id" to myId))
        null
    }
    r.get("listen-together/{partnerId}/session") {
        val s = state.listenSessions[listOf(myId, p("partnerId")).sorted().joinToString(":")]
        if (s == null || s["active"] != true) rec("active" to false)
        else pick(s, "active", "current_track_url", "current_track_title", "is_playing", "position_ms").also { v ->
            // While playing, the position runs on from the last report.
            val since = (s["updated_at"] as? Instant)?.let { java.time.Duration.between(it, Instant.now()).toMillis() } ?: 0L
            if (s["is_playing"] == true) v["position_ms"] = ((s["position_ms"] as? Long) ?: 0L) + since
        }
    }
    r.post("listen-together/{chatId}/tracks") { rec("url" to state.store("listen-together", file(), myId)) }

    // ── Groups ─────────────────────────────────────────────────────────────────────────────

    r.get("groups") { state.groups.filter { state.isMember(it["id"] as String, myId) }.map { groupView(it) } }
    r.post("groups") {
        val members = linkedMapOf<String, Any?>(myId to "admin")
        body.strs("member_ids").orEmpty().forEach { id -> state.needUser(id); members.putIfAbsent(id, "member") }
        val g = state.groups.add("name" to need("name"), "description" to null, "created_by" to myId, "members" to members,
            "group_image_url" to null, "ready" to false)
        members.keys.filter { it != myId }.forEach { push(it, "added_to_group", rec("group_id" to g["id"])) }
        groupView(g)
    }
    r.patch("groups/{groupId}") {
        val g = adminGroup()
        g["name"] = need("name")
        body.s("description")?.let { g["description"] = it }
        notifyGroup(g, "group_updated")
        null
    }
    r.post("groups/{groupId}/image") {
        val g = adminGroup()
        g["group_image_url"] = state.store("groups", file(), myId)
        notifyGroup(g, "group_updated")
        rec("url" to g["group_image_url"])
    }
    r.post("groups/{groupId}/ready") { memberGroup()["ready"] = true; null }
    r.get("groups/{groupId}/members") {
        memberGroup().map("members").mapNotNull { (id, role) ->
            val u = state.user(id) ?: return@mapNotNull null
            rec("user_id" to id, "name" to u["name"], "fake_number" to u["fake_number"], "profile_image_url" to u["profile_image_url"],
                "public_key" to u["public_key"], "role" to role)
        }
    }
    r.post("groups/{groupId}/members") {
        val g = adminGroup()
        val added = body.strs("member_ids").orEmpty().filter { id -> state.needUser(id); g.map("members").putIfAbsent(id, "member") == null }
        added.forEach { push(it, "added_to_group", rec("group_id" to g["id"])) }
        notifyGroup(g, "group_updated")
        null
    }
    r.delete("groups/{groupId}/members/{userId}") {
        val target = p("userId")
        val g = if (target == myId) memberGroup() else adminGroup()
        val members = g.map("members")
        if (members.remove(target) == null) fail(404, "Kein Mitglied")
        push(target, "removed_from_group", rec("group_id" to g["id"]))
        if (members.isEmpty()) state.groups.remove(g["id"] as String)
        else {
            if ("admin" !in members.values) members[members.keys.first()] = "admin"
            notifyGroup(g, "group_updated")
        }
        null
    }
    r.put("groups/{groupId}/members/{userId}/role") {
        val g = adminGroup()
        val role = need("role")
        if (role !in setOf("admin", "member")) fail(400, "Rolle muss admin oder member sein")
        val members = g.map("members")
        if (p("userId") !in members) fail(404, "Kein Mitglied")
        members[p("userId")] = role
        if ("admin" !in members.values) { members[p("userId")] = "admin"; fail(409, "Die Gruppe braucht einen Admin") }
        notifyGroup(g, "group_updated")
        null
    }
    r.get("groups/{groupId}/messages/{messageId}/reads") {
        memberGroup()
        groupMessage().map("reads").map { (id, at) -> rec("user_id" to id, "name" to state.name(id), "read_at" to at) }
    }
    r.get("groups/{groupId}/messages/{messageId}/views") {
        memberGroup()
        groupMessage().map("views").map { (id, at) -> rec("user_id" to id, "name" to state.name(id), "viewed_at" to at) }
    }
    r.post("groups/{groupId}/messages/{messageId}/views") {
        memberGroup()
        val m = groupMessage()
        if (m["sender_id"] != myId) m.map("views").putIfAbsent(myId, now())
        null
    }

    r.get("groups/{groupId}/appointments") { memberGroup(); state.appointments.filter { it["group_id"] == p("groupId") }.map { appointmentView(it) } }
    r.post("groups/{groupId}/appointments") {
        val g = memberGroup()
        val dates = body.strs("proposed_dates").orEmpty()
        if (dates.isEmpty()) fail(400, "Mindestens ein Termin")
        val a = state.appointments.add("group_id" to g["id"], "title" to need("title"), "description" to body.s("description"),
            "location" to body.s("location"), "created_by" to myId, "status" to "voting",
            "options" to dates.map { rec("id" to newId(), "date" to it, "votes" to mutableListOf<Any?>()) },
            "selected_option_id" to null, "rsvps" to linkedMapOf<String, Any?>())
        notifyGroup(g, "group_updated")
        appointmentView(a)
    }
    r.get("appointments/{appointmentId}") { appointmentView(appointment()) }
    r.post("appointments/{appointmentId}/vote") {
        val a = appointment()
        if (a["status"] != "voting") fail(409, "Die Abstimmung ist vorbei")
        val chosen = body.strs("option_ids").orEmpty().toSet()
        @Suppress("UNCHECKED_CAST")
        val options = a["options"] as List<Rec>
        if (chosen.any { c -> options.none { it["id"] == c } }) fail(400, "Unbekannte Option")
        options.forEach { o -> o.list("votes").remove(myId); if (o["id"] in chosen) o.list("votes") += myId }
        appointmentView(a)
    }
    r.post("appointments/{appointmentId}/confirmation") {
        val a = appointment(organizer = true)
        if (a["status"] != "voting") fail(409, "Nicht mehr in der Abstimmung")
        val option = need("option_id")
        @Suppress("UNCHECKED_CAST")
        if ((a["options"] as List<Rec>).none { it["id"] == option }) fail(400, "Unbekannte Option")
        a["selected_option_id"] = option
        a["status"] = "confirmation"
        appointmentView(a)
    }
    r.post("appointments/{appointmentId}/final-approve") {
        val a = appointment(organizer = true)
        if (a["status"] != "confirmation") fail(409, "Erst eine Option zur Bestätigung stellen")
        a["status"] = "final"
        appointmentView(a)
    }
    r.post("appointments/{appointmentId}/rsvp") {
        val a = appointment()
        if (a["status"] == "voting") fail(409, "Noch kein Termin bestätigt")
        val s = need("status")
        if (s !in setOf("yes", "no", "maybe")) fail(400, "status muss yes, no oder maybe sein")
        a.map("rsvps")[myId] = s
        appointmentView(a)
    }

    // ── Statuses ──────────────────────────────────────────────────────────────────────────

    r.get("statuses/mine") { state.statuses.filter { it["user_id"] == myId && live(it) }.reversed().map { statusView(it) } }
    r.get("statuses/contacts") {
        state.statuses.filter { s -> live(s) && s["user_id"] != myId && canSeeStatus(s) }.reversed().map { statusView(it) }
    }
    r.post("statuses") {
        val team = body.b("as_lethe_team") == true
        if (team && !me().flag("is_admin")) fail(403, "Nur Admins posten als Team")
        val hours = (body.i("duration_hours") ?: 24).coerceIn(1, 168)
        val s = state.statuses.add(
            "user_id" to myId, "as_team" to team, "media_url" to state.store("statuses", file(), myId),
            "media_type" to (body.s("media_type") ?: "image"), "duration_hours" to hours,
            "expires_at" to Instant.now().plusSeconds(hours * 3600L).toString(),
            "music_url" to body.s("music_url"), "music_title" to body.s("music_title"), "music_artist" to body.s("music_artist"),
            "music_duration_sec" to body.i("music_duration_sec"), "music_offset_sec" to body.d("music_offset_sec"),
            "link_url" to body.s("link_url"), "link_label" to body.s("link_label"),
            "views" to linkedMapOf<String, Any?>(), "likes" to mutableListOf<Any?>(),
        )
        val audience = if (team) state.users.filter { !it.flag("is_system") }.map { it["id"] as String } else state.contactIds(myId)
        audience.filter { it != myId }.forEach { push(it, "new_status", rec("status_id" to s["id"], "user_id" to myId)) }
        statusView(s)
    }
    r.delete("statuses/{statusId}") {
        val s = state.statuses.need(p("statusId"), "Status")
        if (s["user_id"] != myId && !me().flag("is_admin")) fail(403, "Nicht dein Status")
        state.statuses.remove(s["id"] as String)
        state.contactIds(s["user_id"] as String).forEach { push(it, "status_deleted", rec("status_id" to s["id"])) }
        null
    }
    r.post("statuses/{statusId}/view") {
        val s = visibleStatus()
        if (s["user_id"] != myId) s.map("views").putIfAbsent(myId, now())
        null
    }
    r.get("statuses/{statusId}/viewers") {
        val s = state.statuses.need(p("statusId"), "Status")
        if (s["user_id"] != myId) fail(403, "Nicht dein Status")
        s.map("views").map { (id, at) ->
            val u = state.user(id)
            rec("user_id" to id, "name" to u?.get("name"), "profile_image_url" to u?.get("profile_image_url"), "viewed_at" to at,
                "liked" to (id in s.list("likes")))
        }
    }
    r.post("statuses/{statusId}/like") {
        val s = visibleStatus()
        val likes = s.list("likes")
        val liked = if (myId in likes) { likes.remove(myId); false } else { likes += myId; true }
        if (liked && s["user_id"] != myId) push(s.str("user_id"), "status_update", rec("status_id" to s["id"], "liked_by" to myId))
        rec("liked" to liked)
    }
    r.get("statuses/{statusId}/like") { rec("liked" to (myId in visibleStatus().list("likes"))) }
}

// ── Helpers ────────────────────────────────────────────────────────────────────────────────

private fun Ctx.lastMessageId(): String? = state.messages.rows.keys.lastOrNull()

/** Messages of a direct chat or group, newest first, after my clear mark, before [before], at most [limit]. */
private fun Ctx.history(chatId: String, group: Boolean, mediaOnly: Boolean): List<Rec> {
    if (group) memberGroup(chatId)
    val all = state.messages.all()
    val clearIdx = state.clearMarks["$myId:$chatId"]?.let { mark -> all.indexOfFirst { it["id"] == mark } } ?: -1
    val mine = all.withIndex().filter { (i, m) ->
        i > clearIdx && (if (group) m["group_id"] == chatId
        else m["group_id"] == null && ((m["sender_id"] == myId && m["receiver_id"] == chatId) || (m["sender_id"] == chatId && m["receiver_id"] == myId))) &&
            (!mediaOnly || (m["media_type"] != "text" && m["media_url"] != null))
    }.map { it.value }.reversed()
    val before = q("before")
    val start = if (before != null) mine.indexOfFirst { it["id"] == before }.let { if (it < 0) mine.size else it + 1 } else 0
    val limit = q("limit")?.toIntOrNull()?.coerceIn(1, 500) ?: 50
    val page = mine.drop(start).take(limit)
    if (!group) page.filter { it["receiver_id"] == myId && it["delivered_at"] == null }.forEach { m ->
        m["delivered_at"] = now()
        push(m.str("sender_id"), "delivered", rec("message_id" to m["id"]))
    }
    return page.map { pick(it, "id", "sender_id", "receiver_id", "content_blob", "media_url", "media_type", "timestamp", "reaction", "is_pinned", "client_message_id", "is_e2ee") }
}

private fun Ctx.scheduledView(s: Rec) = pick(s, "id", "chat_id", "content", "media_type", "scheduled_at", "created_at")

/** Reads an ISO time with or without zone (without: the server's zone). */
fun parseTime(s: String): Instant? = runCatching { Instant.parse(s) }.getOrNull()
    ?: runCatching { java.time.OffsetDateTime.parse(s).toInstant() }.getOrNull()
    ?: runCatching { LocalDateTime.parse(s).atZone(ZoneId.systemDefault()).toInstant() }.getOrNull()

/** Sends the scheduled messages that are due, as if their authors sent them now; answers the pushes. */
fun sendDueScheduled(state: State): List<Pair<String, Map<String, Any?>>> {
    val out = mutableListOf<Pair<String, Map<String, Any?>>>()
    val nowT = Instant.now()
    for (s in state.scheduled.filter { it["sent_at"] == null && parseInstant(it["scheduled_at"])?.isAfter(nowT) == false }) {
        s["sent_at"] = now()
        val from = s["user_id"] as String
        val chat = s["chat_id"] as String
        val isGroup = state.groups[chat] != null
        if (isGroup && !state.isMember(chat, from)) continue
        val m = state.messages.add(
            "sender_id" to from, "receiver_id" to chat, "group_id" to if (isGroup) chat else null, "content_blob" to s["content"],
            "media_url" to null, "media_type" to s["media_type"], "timestamp" to now(), "client_message_id" to s["client_id"],
            "reply_to_message_id" to s["reply_to_message_id"], "is_pinned" to false, "delivered_at" to null, "read_at" to null,
        )
        val payload = linkedMapOf<String, Any?>(
            "content_blob" to s["content"], "media_type" to s["media_type"], "client_message_id" to s["client_id"],
            "message_id" to m["id"], "timestamp" to m["timestamp"], "sender_name" to state.name(from),
            "self_content_blob" to s["content_v2_self"], "reply_to_content" to s["reply_to_content"],
            "reply_to_sender_id" to s["reply_to_sender_id"], "reply_to_media_type" to s["reply_to_media_type"],
            "reply_to_message_id" to s["reply_to_message_id"],
        ).filterValues { it != null }.toMutableMap()
        val type = if (isGroup) "group_message" else "message"
        if (isGroup) payload["group_id"] = chat
        val env = mapOf("type" to type, "sender_id" to from, "receiver_id" to chat, "payload" to payload)
        val targets = if (isGroup) state.memberIds(chat) else listOf(chat, from).filter { it == from || !state.blocked(chat, from) }
        targets.forEach { out += it to env }
        state.log("Geplante Nachricht ${s["id"]} gesendet")
    }
    return out
}

private fun Ctx.poll(): Rec {
    val poll = state.polls.need(p("pollId"), "Umfrage")
    if (myId !in pollParties(poll)) fail(403, "Nicht deine Umfrage")
    return poll
}

private fun Ctx.pollParties(poll: Rec): List<String> {
    val to = poll["receiver_id"] as String
    return (if (state.groups[to] != null) state.memberIds(to) else listOf(to)) + (poll["created_by"] as String)
}

@Suppress("UNCHECKED_CAST")
private fun Ctx.pollView(poll: Rec): Rec {
    val options = poll["options"] as List<String>
    val votes = poll.map("votes").mapValues { it.value as List<Int> }
    val mine = votes[myId].orEmpty()
    return pick(poll, "id", "question", "options", "created_by", "receiver_id", "allow_multiple_choice").also {
        it["results"] = options.indices.map { i -> votes.values.count { v -> i in v } }
        it["user_vote"] = mine.firstOrNull()
        it["user_votes"] = mine
    }
}

/** Key of a direct chat (both ids, sorted) or a group. */
private fun Ctx.chatKey(chatId: String): String = if (state.groups[chatId] != null) {
    memberGroup(chatId); chatId
} else listOf(myId, chatId).sorted().joinToString(":")

private fun Ctx.groupView(g: Rec) = pick(g, "id", "name", "description", "created_by", "group_image_url", "created_at").also {
    it["member_count"] = g.map("members").size
}

fun Ctx.memberGroup(id: String = p("groupId")): Rec {
    val g = state.groups.need(id, "Gruppe")
    if (!state.isMember(id, myId)) fail(403, "Kein Mitglied der Gruppe")
    return g
}

private fun Ctx.adminGroup(): Rec {
    val g = memberGroup()
    if (g.map("members")[myId] != "admin") fail(403, "Nur Gruppen-Admins")
    return g
}

private fun Ctx.groupMessage(): Rec =
    state.messages[p("messageId")]?.takeIf { it["group_id"] == p("groupId") } ?: fail(404, "Nachricht nicht gefunden")

private fun Ctx.notifyGroup(g: Rec, type: String) = state.memberIds(g["id"] as String).filter { it != myId }
    .forEach { push(it, type, rec("group_id" to g["id"])) }

private fun Ctx.appointment(organizer: Boolean = false): Rec {
    val a = state.appointments.need(p("appointmentId"), "Termin")
    val g = memberGroup(a["group_id"] as String)
    if (organizer && a["created_by"] != myId && g.map("members")[myId] != "admin") fail(403, "Nur Ersteller oder Gruppen-Admins")
    return a
}

@Suppress("UNCHECKED_CAST")
private fun appointmentView(a: Rec) = pick(a, "id", "group_id", "title", "description", "location", "created_by", "status",
    "selected_option_id", "rsvps", "created_at").also { v ->
    v["options"] = (a["options"] as List<Rec>).map { pick(it, "id", "date", "votes") }
}

private fun live(s: Rec): Boolean = parseInstant(s["expires_at"])?.isAfter(Instant.now()) == true

/** A contact's status is visible unless hidden, restricted to others, or either side blocked. */
private fun Ctx.canSeeStatus(s: Rec): Boolean {
    if (s.flag("as_team")) return true
    val owner = state.user(s.str("user_id")) ?: return false
    val ownerId = owner["id"] as String
    if (!state.isContact(ownerId, myId) || state.blocked(ownerId, myId) || state.blocked(myId, ownerId)) return false
    if (owner["status_visible"] == false) return false
    val permitted = owner.str("status_permitted")?.let { gson.fromJson(it, List::class.java) }
    return permitted == null || myId in permitted
}

private fun Ctx.visibleStatus(): Rec {
    val s = state.statuses.need(p("statusId"), "Status")
    if (s["user_id"] != myId && (!live(s) || !canSeeStatus(s))) fail(404, "Status nicht gefunden")
    return s
}

private fun Ctx.statusView(s: Rec): Rec {
    val team = s.flag("as_team")
    val u = state.user(s.str("user_id"))
    return pick(s, "id", "user_id", "media_url", "media_type", "duration_hours", "expires_at", "created_at", "music_url", "music_title",
        "music_artist", "music_duration_sec", "music_offset_sec", "link_url", "link_label").also {
        it["user_name"] = if (team) teamAccount(state)["name"] else u?.get("name") ?: ""
        it["user_image"] = if (team) null else u?.get("profile_image_url")
        if (team) it["user_id"] = teamAccount(state)["id"]
    }
}
