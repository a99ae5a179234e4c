// Stand-in for the app's backend server: nearby profiles (search by distance, visits, likes,
// matches, their chats and anonymous questions), games (sessions, rewards, lobbies, leaderboards)
// and family accounts (invites, permissions, PINs).
package com.pellavio.stub

import java.time.Instant
import java.time.YearMonth
import java.time.ZoneOffset
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

fun nearbyRoutes(r: Router) {
    // ── Profiles ──────────────────────────────────────────────────────────────────────────

    // The own profile carries its stored location; others' never do.
    r.get("nearby/profile") { (state.nearby[myId] ?: fail(404, "Kein Nearby-Profil")).let { p -> profileView(p) + pick(p, "lat", "lng") } }
    r.put("nearby/profile") {
        if (need("user_id") != myId) fail(403, "Nur das eigene Profil")
        val username = need("username").trim()
        if (state.nearby.values.any { it["user_id"] != myId && (it["username"] as String).equals(username, true) }) fail(409, "Benutzername vergeben")
        val age = body.i("age") ?: fail(400, "Feld 'age' fehlt")
        if (age < 18) fail(403, "Nearby erst ab 18")
        val prof = state.nearby.getOrPut(myId) { rec("user_id" to myId, "gallery_urls" to mutableListOf(null, null, null), "created_at" to now()) }
        prof.putAll(mapOf(
            "username" to username, "description" to (body.s("description") ?: ""), "age" to age, "gender" to need("gender"),
            "looking_for" to body.s("looking_for"), "lat" to (body.d("lat") ?: 0.0), "lng" to (body.d("lng") ?: 0.0),
            "height" to body.i("height"), "is_visible" to (body.b("is_visible") ?: true),
            "has_children" to body.s("has_children"), "wants_children" to body.s("wants_children"),
        ))
        profileView(prof)
    }
    r.get("nearby/profiles/{userId}") { profileView(nearbyProfile(p("userId"))) }
    r.post("nearby/profiles/{userId}/image") {
        val prof = ownProfile()
        prof["nearby_image_url"] = state.store("nearby", file(), myId)
        rec("url" to prof["nearby_image_url"])
    }
    r.post("nearby/profiles/{userId}/gallery/{index}") {
        val prof = ownProfile()
        val i = galleryIndex()
        val url = state.store("nearby", file(), myId)
        prof.list("gallery_urls")[i] = url
        rec("url" to url)
    }
    r.delete("nearby/profiles/{userId}/gallery/{index}") { ownProfile().list("gallery_urls")[galleryIndex()] = null; null }

    r.get("nearby/users") {
        val mine = state.nearby[myId] ?: fail(404, "Erst ein Nearby-Profil anlegen")
        val radius = q("radius_km")?.toDoubleOrNull() ?: 50.0
        val gender = q("gender")?.lowercase()
        val ageMin = q("age_min")?.toIntOrNull() ?: 18
        val ageMax = q("age_max")?.toIntOrNull() ?: 150
        val friendship = q("friendship_only") == "true"
        val hidden = me().list("nearby_hidden")
        state.nearby.values.asSequence()
            .filter { it["user_id"] != myId && it["is_visible"] != false && it["user_id"] !in hidden }
            .filter { !state.blocked(myId, it["user_id"] as String) && !state.blocked(it["user_id"] as String, myId) }
            .filter { gender.isNullOrEmpty() || gender in setOf("all", "any", "alle") || (it["gender"] as String).equals(gender, true) }
            .filter { it.int("age") in ageMin..ageMax }
            .filter { !friendship || (it.str("looking_for")?.lowercase()?.let { l -> "freund" in l || "friend" in l } == true) }
            .map { it to km(mine, it) }.filter { it.second <= radius }.sortedBy { it.second }
            .map { (prof, d) -> profileView(prof).also { v -> v["distance_km"] = Math.round(d * 10) / 10.0 } }
            .toList()
    }

    r.post("nearby/profiles/{userId}/visit") {
        val target = nearbyProfile(p("userId"))["user_id"] as String
        if (target != myId) state.visits.add("profile_user_id" to target, "visitor_id" to myId, "visited_at" to now())
        null
    }
    r.get("nearby/visitors") {
        val subscribed = parseInstant(me()["visitors_until"])?.isAfter(Instant.now()) == true
        state.visits.filter { it["profile_user_id"] == myId }.reversed().distinctBy { it["visitor_id"] }.map { v ->
            val prof = state.nearby[v.str("visitor_id")]
            rec("user_id" to v["visitor_id"], "visited_at" to v["visited_at"], "age" to prof?.get("age")).also {
                if (subscribed) { it["username"] = prof?.get("username"); it["image_url"] = prof?.get("nearby_image_url") }
            }
        }
    }
    r.get("nearby/visitors/subscription") {
        val until = parseInstant(me()["visitors_until"])
        rec("subscribed" to (until?.isAfter(Instant.now()) == true), "expires_at" to until?.toString())
    }
    r.post("nearby/visitors/subscription") {
        val u = me()
        state.charge(u, Prices.NEARBY_VISITORS, "Besucherliste")
        val from = parseInstant(u["visitors_until"])?.takeIf { it.isAfter(Instant.now()) } ?: Instant.now()
        u["visitors_until"] = from.plusSeconds(Prices.NEARBY_VISITORS_DAYS * 86_400).toString()
        rec("styx_remaining" to u.int("styx"), "expires_at" to u["visitors_until"])
    }
    r.post("nearby/restore") {
        val target = need("target_user_id")
        // The app hides profiles on the device (the API has no call for it), so any profile it names comes back.
        nearbyProfile(target)
        state.charge(me(), Prices.NEARBY_RESTORE, "Profil zurückholen")
        me().list("nearby_hidden").remove(target)
        rec("styx_remaining" to me().int("styx"))
    }

    // ── Likes and matches ──────────────────────────────────────────────────────────────────

    r.post("nearby/likes") { like(nearbyProfile(need("target_user_id")), viaUsername = false) }
    r.post("nearby/likes/by-username") {
        val prof = state.nearby.values.firstOrNull { (it["username"] as String).equals(need("username").trim(), true) }
            ?: fail(404, "Benutzername unbekannt")
        like(prof, viaUsername = true)
    }
    r.get("nearby/likes/incoming") {
        state.likes.filter { it["to_user_id"] == myId && it["status"] == "pending" }.map { l ->
            val prof = state.nearby[l.str("from_user_id")]
            rec("id" to l["id"], "from_user_id" to l["from_user_id"], "from_username" to prof?.get("username"),
                "from_image_url" to prof?.get("nearby_image_url"), "created_at" to l["created_at"])
        }
    }
    r.post("nearby/likes/{likeId}/accept") {
        val l = incomingLike()
        val m = match(l["from_user_id"] as String, l.flag("via_username"))
        l["status"] = "matched"
        push(l.str("from_user_id"), "nearby_match", rec("match_id" to m["id"]))
        null
    }
    // A rejected like hides its sender from my search (restorable for Styx).
    r.post("nearby/likes/{likeId}/reject") {
        val l = incomingLike()
        l["status"] = "rejected"
        me().list("nearby_hidden").let { if (l["from_user_id"] !in it) it += l["from_user_id"] }
        null
    }
    r.get("nearby/matches") {
        state.matches.filter { myId in (it["users"] as List<*>) }.map { m ->
            val partner = (m["users"] as List<*>).first { it != myId } as String
            val prof = state.nearby[partner]
            val last = state.nearbyMessages.filter { it["match_id"] == m["id"] }.lastOrNull()
            rec("id" to m["id"], "partner_id" to partner, "partner_username" to prof?.get("username"),
                "partner_image_url" to prof?.get("nearby_image_url"),
                "last_msg" to last?.let { it["content"] ?: "[${it["media_type"]}]" }, "last_msg_at" to last?.get("created_at"),
                "via_username" to m.flag("via_username"), "created_at" to m["created_at"])
        }
    }
    r.get("nearby/matches/{matchId}/messages") {
        val m = myMatch()
        state.nearbyMessages.filter { it["match_id"] == m["id"] }.map { nearbyMessageView(it) }
    }
    r.post("nearby/matches/{matchId}/messages") {
        val m = myMatch()
        val mode = body.s("view_mode") ?: "permanent"
        if (mode !in setOf("permanent", "once", "twice")) fail(400, "view_mode muss permanent, once oder twice sein")
        val content = body.s("content")
        if (content.isNullOrBlank() && body.s("media_url") == null) fail(400, "Leere Nachricht")
        val msg = state.nearbyMessages.add("match_id" to m["id"], "sender_id" to myId, "content" to content,
            "media_url" to body.s("media_url"), "preview_url" to body.s("preview_url"), "media_type" to (body.s("media_type") ?: "text"),
            "view_mode" to mode, "view_count" to 0)
        push(partnerOf(m), "nearby_message", rec("match_id" to m["id"], "message_id" to msg["id"]))
        nearbyMessageView(msg)
    }
    r.post("nearby/matches/{matchId}/invite") {
        val m = myMatch()
        push(partnerOf(m), "lethe_invite", rec("match_id" to m["id"], "fake_number" to me()["fake_number"]))
        null
    }
    r.post("nearby/messages/{messageId}/viewed") {
        val msg = state.nearbyMessages.need(p("messageId"), "Nachricht")
        val m = state.matches[msg.str("match_id")]
        if (m == null || myId !in (m["users"] as List<*>)) fail(404, "Nachricht nicht gefunden")
        if (msg["sender_id"] != myId) msg["view_count"] = msg.int("view_count") + 1
        null
    }
    r.post("nearby/chat-images") { rec("url" to state.store("nearby-chat", file(), myId)) }

    // ── Anonymous questions ────────────────────────────────────────────────────────────────

    r.get("nearby/profiles/{userId}/questions") {
        val owner = nearbyProfile(p("userId"))["user_id"]
        state.questions.filter { it["profile_user_id"] == owner && (it["answer"] != null || owner == myId) }.reversed().map { questionView(it) }
    }
    r.post("nearby/profiles/{userId}/questions") {
        val owner = nearbyProfile(p("userId"))["user_id"] as String
        val qn = state.questions.add("profile_user_id" to owner, "asker_id" to myId, "question" to need("question"),
            "answer" to null, "likes" to mutableListOf<Any?>(), "reactions" to linkedMapOf<String, Any?>())
        push(owner, "nearby_question", rec("question_id" to qn["id"]), senderId = null)
        questionView(qn)
    }
    r.get("nearby/questions/mine") { state.questions.filter { it["profile_user_id"] == myId }.reversed().map { questionView(it) } }
    r.post("nearby/questions/{questionId}/answer") {
        val qn = ownQuestion()
        qn["answer"] = need("answer")
        qn["answered_at"] = now()
        questionView(qn)
    }
    r.post("nearby/questions/{questionId}/answer-image") {
        val qn = ownQuestion()
        qn["answer_image_url"] = state.store("nearby-answers", files.firstOrNull { it.part == "image" } ?: file(), myId)
        rec("url" to qn["answer_image_url"])
    }
    r.post("nearby/questions/{questionId}/like") {
        val likes = state.questions.need(p("questionId"), "Frage").list("likes")
        if (myId in likes) likes.remove(myId) else likes += myId
        null
    }
    r.post("nearby/questions/{questionId}/reaction") {
        val reactions = state.questions.need(p("questionId"), "Frage").map("reactions")
        val emoji = need("emoji")
        if (reactions[myId] == emoji) reactions.remove(myId) else reactions[myId] = emoji
        null
    }

    // ── Games ──────────────────────────────────────────────────────────────────────────────

    r.get("games/profile-stats/{userId}") {
        val id = p("userId")
        val played = state.games.filter { it["user_id"] == id }
        rec(
            "jod_high_score" to (state.scores.filter { it["user_id"] == id && it["game"] == "jod" }.maxOfOrNull { it.int("score") } ?: 0),
            "most_played_game" to played.groupingBy { it["game_type"] }.eachCount().maxByOrNull { it.value }?.key,
            "games_played" to played.size, "games_won" to played.count { it["result"] == "win" },
        )
    }
    r.post("games/sessions") {
        saveGame(need("game_type"), need("result"), body.i("coins") ?: 0, body.i("level") ?: 0, body.i("duration_seconds") ?: 0,
            body.s("opponent_username"), body.s("opponent_id"))
        null
    }
    r.post("games/rewards/sknch") { reward("SKNCH", need("result"), body.s("opponent_username"), null, body.i("score") ?: 0); null }
    r.post("games/rewards/ttt") { reward("TTT", need("result"), body.s("opponent_username"), body.s("opponent_id"), 0); null }
    r.get("games/history") {
        state.games.filter { it["user_id"] == myId }.reversed().map {
            pick(it, "id", "game_type", "result", "coins", "level", "duration_seconds", "opponent_username", "played_at")
        }
    }
    r.get("games/ranking") {
        val month = YearMonth.now(ZoneOffset.UTC)
        fun board(m: YearMonth) = state.games.filter { inMonth(it["played_at"], m) }.groupBy { it["user_id"] as String }
            .map { (id, g) -> id to g.sumOf { it.int("coins") } }.sortedByDescending { it.second }
        rec(
            "ranking" to board(month).take(100).mapIndexed { i, (id, coins) -> rec("username" to state.name(id), "total_coins" to coins, "user_id" to id, "rank" to i + 1) },
            "reset_at" to month.plusMonths(1).atDay(1).atStartOfDay().toInstant(ZoneOffset.UTC).toString(),
            "last_month_top3" to board(month.minusMonths(1)).take(3).mapIndexed { i, (id, coins) ->
                rec("username" to state.name(id), "total_coins" to coins, "rank" to i + 1, "month" to month.minusMonths(1).toString())
            },
        )
    }
    for (game in listOf("jod", "pinball")) {
        r.get("games/$game/leaderboard") {
            val month = YearMonth.now(ZoneOffset.UTC)
            fun board(m: YearMonth) = state.scores.filter { it["game"] == game && inMonth(it["created_at"], m) }
                .groupBy { it["user_id"] as String }.map { (id, s) -> id to s.maxOf { it.int("score") } }
                .sortedByDescending { it.second }.take(50)
                .mapIndexed { i, (id, score) -> rec("rank" to i + 1, "username" to state.name(id), "score" to score, "user_id" to id) }
            rec("current_month" to board(month), "prev_month" to board(month.minusMonths(1)))
        }
        r.post("games/$game/scores") {
            val score = body.i("score") ?: fail(400, "score fehlt")
            if (score < 0) fail(400, "Ungültiger Punktestand")
            state.scores.add("user_id" to myId, "game" to game, "score" to score)
            null
        }
    }
    r.post("games/jod/continuous-play") {
        when (need("action")) {
            "increment" -> me()["jod_continuous"] = me().int("jod_continuous") + 1
            "reset" -> me()["jod_continuous"] = 0
            else -> fail(400, "action muss increment oder reset sein")
        }
        null
    }
    r.post("games/jod/wormhole") {
        state.credit(me(), "jod_wormholes", 1)
        state.credit(me(), "styx", Prices.WORMHOLE_REWARD)
        null
    }

    // The open rounds and the ones the caller is in.
    r.get("games/sknch") { state.sknch.filter { it["status"] == "open" || myId in it.list("players") }.map { sknchView(it) } }
    r.post("games/sknch") {
        if (state.sknch.first { it["host_id"] == myId && it["status"] == "open" } != null) fail(409, "Du hast schon eine offene Runde")
        val g = state.sknch.add("host_id" to myId, "status" to "open", "countdown" to (body.i("countdown") ?: 60).coerceIn(10, 600),
            "player_count" to (body.i("player_count") ?: 2).coerceIn(2, 10), "players" to mutableListOf<Any?>(myId))
        sknchView(g)
    }
    r.post("games/sknch/{gameId}/join") {
        val g = sknchGame()
        if (g["status"] != "open") fail(409, "Die Runde läuft schon")
        val players = g.list("players")
        if (myId !in players) players += myId
        if (players.size >= g.int("player_count")) g["status"] = "running"
        players.filter { it != myId }.forEach { push(it as String, "sknch_joined", rec("game_id" to g["id"], "user_id" to myId, "status" to g["status"])) }
        sknchView(g)
    }
    r.patch("games/sknch/{gameId}") {
        val g = sknchGame()
        if (g["host_id"] != myId) fail(403, "Nicht deine Runde")
        body.i("countdown")?.let { g["countdown"] = it.coerceIn(10, 600) }
        body.i("player_count")?.let { g["player_count"] = it.coerceIn(maxOf(2, g.list("players").size), 10) }
        null
    }
    r.post("games/sknch/{gameId}/leave") {
        val g = sknchGame()
        val players = g.list("players")
        if (g["host_id"] == myId) {
            state.sknch.remove(g["id"] as String)
            players.filter { it != myId }.forEach { push(it as String, "sknch_cancelled", rec("game_id" to g["id"])) }
        } else players.remove(myId)
        null
    }
    r.post("games/sketches") { rec("url" to state.store("sketches", file(), myId)) }

    // ── Family ─────────────────────────────────────────────────────────────────────────────

    r.get("family/status") {
        val asParent = state.families.filter { it["parent_id"] == myId }
        val asChild = state.families.first { it["child_id"] == myId && it["status"] == "active" }
        rec(
            "role" to when { asChild != null -> "child"; asParent.isNotEmpty() -> "parent"; else -> null },
            "parent" to asChild?.let { rec("relation_id" to it["id"], "parent_id" to it["parent_id"], "name" to state.name(it.str("parent_id"))) },
            "children" to asParent.filter { it["status"] == "active" }.map { f ->
                val c = state.user(f.str("child_id"))
                rec("relation_id" to f["id"], "child_id" to f["child_id"], "name" to c?.get("name"), "fake_number" to c?.get("fake_number"),
                    "has_pin" to (f["pin_hash"] != null))
            },
            "pending_invites" to asParent.filter { it["status"] == "pending" }.map { pick(it, "invite_token", "created_at").also { v -> v["relation_id"] = it["id"] } },
        )
    }
    r.post("family/invites") {
        if (state.families.first { it["child_id"] == myId && it["status"] == "active" } != null) fail(403, "Ein Kinderkonto kann nicht einladen")
        val f = state.families.add("parent_id" to myId, "child_id" to null, "invite_token" to state.digits(8), "status" to "pending",
            "permissions" to defaultPermissions())
        rec("invite_token" to f["invite_token"], "relation_id" to f["id"])
    }
    r.post("family/invites/accept") {
        val t = body.s("token")?.trim()
        if (t.isNullOrEmpty()) fail(400, "Einladungscode fehlt")
        val f = state.families.first { it["invite_token"] == t } ?: fail(404, "Einladung unbekannt")
        if (f["status"] != "pending" || (f["child_id"] != null && f["child_id"] != myId)) fail(409, "Einladung schon verwendet")
        if (f["parent_id"] == myId) fail(400, "Eigene Einladung")
        if (state.families.first { it["child_id"] == myId && it["status"] == "active" } != null) fail(409, "Schon mit einem Elternteil verbunden")
        f["child_id"] = myId; f["status"] = "active"; me()["is_child"] = true
        push(f.str("parent_id"), "family_updated", rec("relation_id" to f["id"]))
        null
    }
    r.post("family/invites/existing") {
        val who = need("phone_or_fake_number").trim()
        val child = state.userByPhone(who)?.takeIf { who.startsWith("+") } ?: state.userByLogin(who) ?: fail(404, "Konto nicht gefunden")
        if (!(child["name"] as String).equals(need("username").trim(), true)) fail(404, "Name passt nicht zum Konto")
        if (child["id"] == myId) fail(400, "Das bist du selbst")
        if (state.families.first { it["child_id"] == child["id"] && it["status"] == "active" } != null) fail(409, "Schon mit einem Elternteil verbunden")
        val f = state.families.add("parent_id" to myId, "child_id" to child["id"], "invite_token" to state.digits(8), "status" to "pending",
            "permissions" to defaultPermissions())
        push(child.str("id"), "family_invite", rec("invite_token" to f["invite_token"], "parent_name" to me()["name"]))
        null
    }
    r.delete("family/relations/{relationId}") {
        val f = state.families.need(p("relationId"), "Verbindung")
        if (f["parent_id"] != myId && f["child_id"] != myId) fail(403, "Nicht deine Familie")
        state.families.remove(f["id"] as String)
        state.user(f.str("child_id"))?.let { c -> if (state.families.first { it["child_id"] == c["id"] && it["status"] == "active" } == null) c["is_child"] = false }
        push(if (f["parent_id"] == myId) f.str("child_id") else f.str("parent_id"), "family_updated", rec("relation_id" to f["id"]))
        null
    }
    r.get("family/children/{childId}/permissions") { permissionsView(childRelation()) }
    r.patch("family/children/{childId}/permissions") {
        val f = childRelation()
        val perms = f.map("permissions")
        for (k in listOf("can_video_call", "can_audio_call", "can_send_media", "can_view_sparks", "can_use_nearby", "can_play_games")) {
            body.b(k)?.let { perms[k] = it }
        }
        body.strs("contact_blocked_ids")?.let { perms["contact_blocked_ids"] = it }
        push(f.str("child_id"), "family_permissions_updated", rec("relation_id" to f["id"]))
        permissionsView(f)
    }
    r.get("family/children/{childId}/contacts") {
        val f = childRelation()
        state.contactIds(f["child_id"] as String).mapNotNull { state.user(it) }.map {
            rec("contact_id" to it["id"], "name" to it["name"], "fake_number" to it["fake_number"], "profile_image_url" to it["profile_image_url"])
        }
    }
    r.put("family/children/{childId}/pin") {
        val pin = need("pin")
        if (pin.length < 4 || !pin.all { it.isDigit() }) fail(400, "PIN: mindestens 4 Ziffern")
        childRelation()["pin_hash"] = state.hash(pin)
        null
    }
    r.post("family/pin/verify") {
        val f = state.families.first { it["child_id"] == myId && it["status"] == "active" } ?: fail(404, "Kein Kinderkonto")
        val hash = f.str("pin_hash") ?: fail(409, "Keine PIN gesetzt")
        rec("valid" to (state.hash(need("pin")) == hash))
    }
    r.get("family/permissions/mine") {
        val f = state.families.first { it["child_id"] == myId && it["status"] == "active" } ?: fail(404, "Kein Kinderkonto")
        permissionsView(f)
    }
}

// ── Helpers ────────────────────────────────────────────────────────────────────────────────

private fun Ctx.nearbyProfile(id: String): Rec = state.nearby[id]?.takeIf {
    id == myId || (it["is_visible"] != false && !state.blocked(id, myId))
} ?: fail(404, "Nearby-Profil nicht gefunden")

private fun Ctx.ownProfile(): Rec {
    if (p("userId") != myId) fail(403, "Nur das eigene Profil")
    return state.nearby[myId] ?: fail(404, "Erst ein Nearby-Profil anlegen")
}

private fun Ctx.galleryIndex(): Int = p("index").toIntOrNull()?.takeIf { it in 1..3 }?.minus(1) ?: fail(400, "Platz 1 bis 3")

/** Active: the owner has a WebSocket open or was active in the last 15 minutes. */
private fun Ctx.profileView(prof: Rec): Rec {
    val u = state.user(prof.str("user_id"))
    val active = prof["user_id"] in state.online ||
        parseInstant(u?.get("last_active"))?.isAfter(Instant.now().minusSeconds(900)) == true
    return pick(prof, "user_id", "username", "age", "gender", "looking_for", "description", "nearby_image_url", "gallery_urls",
        "height", "has_children", "wants_children", "is_visible").also { it["is_active"] = active }
}

/** Great-circle distance in km. */
private fun km(a: Rec, b: Rec): Double {
    val (lat1, lng1, lat2, lng2) = listOf(a["lat"], a["lng"], b["lat"], b["lng"]).map { Math.toRadians((it as Number).toDouble()) }
    val h = sin((lat2 - lat1) / 2).pow(2) + cos(lat1) * cos(lat2) * sin((lng2 - lng1) / 2).pow(2)
    return 2 * 6371.0 * asin(sqrt(h))
}

/** A like; a like back on a pending like of the other side makes a match. */
private fun Ctx.like(target: Rec, viaUsername: Boolean): Rec {
    val tid = target["user_id"] as String
    if (tid == myId) fail(400, "Das bist du selbst")
    state.nearby[myId] ?: fail(404, "Erst ein Nearby-Profil anlegen")
    if (state.matches.first { myId in (it["users"] as List<*>) && tid in (it["users"] as List<*>) } != null) return rec("status" to "matched")
    val theirs = state.likes.first { it["from_user_id"] == tid && it["to_user_id"] == myId && it["status"] == "pending" }
    if (theirs != null) {
        theirs["status"] = "matched"
        val m = match(tid, viaUsername || theirs.flag("via_username"))
        push(tid, "nearby_match", rec("match_id" to m["id"]))
        return rec("status" to "matched", "match_id" to m["id"])
    }
    if (state.likes.first { it["from_user_id"] == myId && it["to_user_id"] == tid && it["status"] == "pending" } == null) {
        state.likes.add("from_user_id" to myId, "to_user_id" to tid, "status" to "pending", "via_username" to viaUsername)
        push(tid, "nearby_like", rec("from_user_id" to myId))
    }
    return rec("status" to "liked")
}

private fun Ctx.match(other: String, viaUsername: Boolean): Rec =
    state.matches.first { myId in (it["users"] as List<*>) && other in (it["users"] as List<*>) }
        ?: state.matches.add("users" to listOf(myId, other), "via_username" to viaUsername)

private fun Ctx.incomingLike(): Rec =
    state.likes[p("likeId")]?.takeIf { it["to_user_id"] == myId && it["status"] == "pending" } ?: fail(404, "Like nicht gefunden")

private fun Ctx.myMatch(): Rec = state.matches[p("matchId")]?.takeIf { myId in (it["users"] as List<*>) } ?: fail(404, "Match nicht gefunden")
private fun Ctx.partnerOf(m: Rec): String = (m["users"] as List<*>).first { it != myId } as String

/** Pictures limited to one or two views lose their URL for the receiver once seen that often. */
private fun Ctx.nearbyMessageView(msg: Rec): Rec {
    val v = pick(msg, "id", "match_id", "sender_id", "content", "media_url", "preview_url", "media_type", "view_mode", "view_count", "created_at")
    val limit = when (msg["view_mode"]) { "once" -> 1; "twice" -> 2; else -> Int.MAX_VALUE }
    if (msg["sender_id"] != myId && msg.int("view_count") >= limit) v.remove("media_url")
    return v
}

private fun Ctx.ownQuestion(): Rec =
    state.questions[p("questionId")]?.takeIf { it["profile_user_id"] == myId } ?: fail(404, "Frage nicht gefunden")

private fun Ctx.questionView(qn: Rec): Rec = pick(qn, "id", "profile_user_id", "question", "answer", "answer_image_url", "created_at", "answered_at").also {
    val reactions = qn.map("reactions")
    it["likes_count"] = qn.list("likes").size
    it["reactions"] = reactions.values.groupingBy { e -> e as String }.eachCount()
    it["my_reaction"] = reactions[myId]
}

private fun inMonth(at: Any?, m: YearMonth): Boolean = parseInstant(at)?.let { YearMonth.from(it.atZone(ZoneOffset.UTC)) == m } == true

private fun Ctx.saveGame(type: String, result: String, coins: Int, level: Int, seconds: Int, opponent: String?, opponentId: String?) {
    if (coins < 0) fail(400, "Ungültige Münzzahl")
    state.games.add("user_id" to myId, "game_type" to type, "result" to result, "coins" to coins, "level" to level,
        "duration_seconds" to seconds, "opponent_username" to opponent, "opponent_id" to opponentId, "played_at" to now())
}

/** A two-player result: recorded, and a win earns [Prices.GAME_WIN_REWARD] Styx. */
private fun Ctx.reward(type: String, result: String, opponent: String?, opponentId: String?, score: Int) {
    if (result !in setOf("win", "lose", "draw")) fail(400, "result muss win, lose oder draw sein")
    saveGame(type, result, 0, score, 0, opponent, opponentId)
    if (result == "win") state.credit(me(), "styx", Prices.GAME_WIN_REWARD)
}

private fun Ctx.sknchGame(): Rec = state.sknch.need(p("gameId"), "Runde")
private fun Ctx.sknchView(g: Rec) = pick(g, "id", "host_id", "status", "countdown", "player_count", "created_at").also {
    it["host_name"] = state.name(g.str("host_id"))
    it["players"] = g.list("players").size
}

private fun defaultPermissions(): Rec = rec(
    "can_video_call" to true, "can_audio_call" to true, "can_send_media" to true, "can_view_sparks" to false,
    "can_use_nearby" to false, "can_play_games" to true, "contact_blocked_ids" to mutableListOf<Any?>(),
)

private fun Ctx.childRelation(): Rec = state.families.first {
    it["parent_id"] == myId && it["child_id"] == p("childId") && it["status"] == "active"
} ?: fail(404, "Kein Kind dieses Kontos")

private fun permissionsView(f: Rec): Rec {
    val perms = f.map("permissions")
    return LinkedHashMap(perms).also { it["contact_blocked_ids"] = gson.toJson(perms["contact_blocked_ids"] ?: emptyList<String>()) }
}
