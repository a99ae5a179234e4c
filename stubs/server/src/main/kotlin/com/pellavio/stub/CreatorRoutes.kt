// Stand-in for the app's backend server: creator content and sparks (with likes, saves, comments,
// purchases and subscriptions paid in Styx), creator profiles, live-stream flags, earnings,
// applications and articles; payments (none can be taken here); the forum and discussions; the
// music library, personal music and the alarm app's library grants.
package com.pellavio.stub

import com.pellavio.stub.Access.OPEN
import java.time.Instant

/** The forum's categories; the API has no call that creates them, so the server brings a few. */
fun forumCategories(state: State) {
    val general = state.categories.add("name" to "Allgemein", "parent_id" to null, "icon" to "forum")
    state.categories.add("name" to "Vorstellungen", "parent_id" to general["id"], "icon" to "waving_hand")
    val tech = state.categories.add("name" to "Technik", "parent_id" to null, "icon" to "memory")
    state.categories.add("name" to "Smartphones", "parent_id" to tech["id"], "icon" to "smartphone")
    state.categories.add("name" to "Musik", "parent_id" to null, "icon" to "music_note")
    state.categories.add("name" to "Spiele", "parent_id" to null, "icon" to "sports_esports")
    state.categories.add("name" to "Treffen in der Nähe", "parent_id" to null, "icon" to "place")
}

private val SPARK_TYPES = setOf("spark", "image_spark")

fun creatorRoutes(r: Router) {
    // ── Feed and content ──────────────────────────────────────────────────────────────────

    r.get("vip/feed") {
        val type = q("type")
        val similar = q("similar_to")?.let { state.content[it] }
        val items = state.content.filter { c ->
            val isSpark = c["media_type"] in SPARK_TYPES
            (if (type == "spark" || similar != null) isSpark else if (type != null) c["media_type"] == type else !isSpark) &&
                (q("category") == null || c["category"] == q("category")) &&
                (q("creator_id") == null || c["creator_id"] == q("creator_id")) &&
                (similar == null || (c["id"] != similar["id"] && (c["category"] == similar["category"] || c["creator_id"] == similar["creator_id"]))) &&
                !state.blocked(myId, c["creator_id"] as String)
        }.reversed().map { contentView(it) }
        val live = if ((type == null || type == "spark") && similar == null) state.users.filter {
            it.flag("is_streaming") && (q("creator_id") == null || it["id"] == q("creator_id"))
        }.map { liveEntry(it) } else emptyList()
        live + items
    }

    r.get("creator/content") { state.content.filter { it["creator_id"] == myId && it["media_type"] !in SPARK_TYPES }.reversed().map { contentView(it) } }
    r.get("creator/content/{contentId}") { contentView(state.content.need(p("contentId"), "Beitrag")) }
    r.post("creator/content") {
        creatorOnly()
        val c = state.content.add("creator_id" to myId, "account_id" to myId, "likes" to mutableListOf<Any?>(), "saves" to mutableListOf<Any?>(),
            "purchases" to mutableListOf<Any?>(), "views" to 0, "watch_seconds" to 0.0)
        fillContent(c)
        contentView(c)
    }
    r.put("creator/content/{contentId}") {
        val c = ownContent()
        fillContent(c)
        contentView(c)
    }
    r.delete("creator/content/{contentId}") {
        val c = state.content.need(p("contentId"), "Beitrag")
        if (c["creator_id"] != myId && !me().flag("is_admin") && !me().flag("is_moderator")) fail(403, "Nicht dein Beitrag")
        state.content.remove(c["id"] as String)
        state.comments.removeIf { it["spark_id"] == c["id"] }
        null
    }
    r.post("creator/content/{contentId}/like") { toggle(state.content.need(p("contentId"), "Beitrag").list("likes")); null }
    r.post("creator/content/{contentId}/purchase") {
        val c = state.content.need(p("contentId"), "Beitrag")
        val buyer = me()
        val cost = c.int("styx_cost")
        when {
            c["creator_id"] == myId -> fail(400, "Eigener Beitrag")
            myId in c.list("purchases") -> return@post rec("success" to true, "new_balance" to buyer.int("styx"), "message" to "Bereits gekauft")
        }
        state.charge(buyer, cost, "Beitrag")
        state.user(c.str("creator_id"))?.let { state.credit(it, "styx_received", cost) }
        c.list("purchases") += myId
        rec("success" to true, "new_balance" to buyer.int("styx"), "message" to "Gekauft für $cost Styx")
    }
    r.get("content/{contentId}/preview", OPEN) {
        val c = state.content.need(p("contentId"), "Beitrag")
        val creator = state.user(c.str("creator_id"))
        pick(c, "id", "title", "description", "media_type", "preview_image_url").also {
            it["creator_username"] = creator?.get("creator_username") ?: creator?.get("name")
            it["creator_name"] = creator?.get("name")
        }
    }
    r.post("creator/media/images") { creatorOnly(); rec("url" to state.store("creator/images", file(), myId)) }
    r.post("creator/media/videos") { creatorOnly(); rec("url" to state.store("creator/videos", file(), myId)) }

    // ── Sparks ────────────────────────────────────────────────────────────────────────────

    r.get("creator/sparks") { state.content.filter { it["creator_id"] == myId && it["media_type"] in SPARK_TYPES }.reversed().map { contentView(it) } }
    r.post("sparks/images") {
        val images = files.filter { it.part == "files" || it.part == "files[]" }.ifEmpty { files.filter { it.part != "audio_file" } }
        if (images.isEmpty()) fail(400, "Mindestens ein Bild")
        val s = newSpark("image_spark")
        val urls = images.map { state.store("sparks/${s["id"]}", it, myId) }
        s["spark_image_urls"] = urls
        s["media_url"] = urls.first()
        s["preview_image_url"] = urls.first()
        files.firstOrNull { it.part == "audio_file" }?.let { s["music_url"] = state.store("sparks/${s["id"]}", it, myId) }
        contentView(s)
    }
    r.post("sparks/hls") {
        if (files.isEmpty()) fail(400, "Dateien fehlen")
        val playlist = files.firstOrNull { it.fileName.endsWith(".m3u8", true) } ?: fail(400, "HLS-Playlist (.m3u8) fehlt")
        val s = newSpark("spark")
        // Playlist and segments keep their names, so the playlist's relative segment paths resolve.
        files.forEach { f -> state.store("sparks/${s["id"]}", f.fileName, f.bytes, myId, keepName = true) }
        s["media_url"] = "/media/sparks/${s["id"]}/${playlist.fileName.substringAfterLast('/')}"
        files.firstOrNull { it.contentType?.startsWith("image/") == true || it.fileName.substringAfterLast('.').lowercase() in setOf("jpg", "jpeg", "png", "webp") }
            ?.let { s["preview_image_url"] = "/media/sparks/${s["id"]}/${it.fileName.substringAfterLast('/')}" }
        contentView(s)
    }
    r.patch("sparks/{sparkId}") {
        val s = ownSpark()
        s["title"] = body.s("title") ?: s["title"]
        s["description"] = body.s("description") ?: s["description"]
        null
    }
    r.post("sparks/{sparkId}/save") { rec("saved" to toggle(spark().list("saves"))) }
    r.get("sparks/saved") { state.content.filter { it["media_type"] in SPARK_TYPES && myId in it.list("saves") }.reversed().map { contentView(it) } }
    r.get("sparks/liked") { state.content.filter { it["media_type"] in SPARK_TYPES && myId in it.list("likes") }.reversed().map { contentView(it) } }
    r.get("sparks/{sparkId}/by-sound") {
        val s = spark()
        val sound = s["music_url"] ?: s["music_id"] ?: return@get emptyList<Rec>()
        state.content.filter { it["media_type"] in SPARK_TYPES && (it["music_url"] == sound || it["music_id"] == sound || it["sound_origin_spark_id"] == s["id"]) }
            .reversed().map { contentView(it) }
    }
    r.post("sparks/{sparkId}/interactions") {
        val s = spark()
        when (need("interaction_type").uppercase()) {
            "VIEW" -> { s["views"] = s.int("views") + 1; s["watch_seconds"] = ((s["watch_seconds"] as? Double) ?: 0.0) + (body.d("duration_seconds") ?: 0.0) }
            "LOOP" -> s["loops"] = s.int("loops") + 1
            "LIKE" -> if (myId !in s.list("likes")) s.list("likes") += myId
            "SKIP" -> s["skips"] = s.int("skips") + 1
            else -> fail(400, "Unbekannte Interaktion")
        }
        null
    }
    r.get("sparks/stats") {
        val mine = state.content.filter { it["creator_id"] == myId && it["media_type"] in SPARK_TYPES }
        val views = mine.sumOf { it.int("views") }
        rec("total_sparks" to mine.size, "total_views" to views, "total_likes" to mine.sumOf { it.list("likes").size },
            "total_comments" to state.comments.filter { c -> mine.any { it["id"] == c["spark_id"] } }.size,
            "avg_watch_seconds" to if (views == 0) 0.0 else mine.sumOf { (it["watch_seconds"] as? Double) ?: 0.0 } / views)
    }
    r.get("sparks/{sparkId}/comments") { spark(); state.comments.filter { it["spark_id"] == p("sparkId") }.map { commentView(it) } }
    r.post("sparks/{sparkId}/comments") {
        val s = spark()
        val c = state.comments.add("spark_id" to s["id"], "user_id" to myId, "text" to need("text"), "image_url" to body.s("image_url"),
            "likes" to mutableListOf<Any?>())
        if (s["creator_id"] != myId) push(s.str("creator_id"), "spark_comment", rec("spark_id" to s["id"], "comment_id" to c["id"]))
        commentView(c)
    }
    r.delete("sparks/{sparkId}/comments/{commentId}") {
        val c = state.comments[p("commentId")]?.takeIf { it["spark_id"] == p("sparkId") } ?: fail(404, "Kommentar nicht gefunden")
        if (c["user_id"] != myId && state.content[p("sparkId")]?.get("creator_id") != myId && !me().flag("is_moderator") && !me().flag("is_admin")) {
            fail(403, "Nicht dein Kommentar")
        }
        state.comments.remove(c["id"] as String)
        null
    }
    r.post("sparks/comments/{commentId}/like") {
        val c = state.comments.need(p("commentId"), "Kommentar")
        rec("liked" to toggle(c.list("likes")), "likes_count" to c.list("likes").size)
    }

    // ── Creator profile, stream, earnings ─────────────────────────────────────────────────

    r.get("creator/profile") {
        val u = me()
        rec("id" to myId, "name" to u["name"], "username" to (u["creator_username"] ?: u["name"]), "bio" to u["creator_bio"],
            "profile_image_url" to (u["creator_image_url"] ?: u["profile_image_url"]), "banner_url" to u["banner_url"],
            "diamonds" to u.int("diamonds"), "styx_received" to u.int("styx_received"), "subscription_price" to u.int("subscription_price"),
            "subscriber_count" to subscribers(myId), "is_live" to u.flag("is_streaming"), "is_streaming" to u.flag("is_streaming"))
    }
    r.put("creator/settings") {
        val u = me()
        body.i("subscription_price")?.let { if (it < 0) fail(400, "Ungültiger Preis"); u["subscription_price"] = it }
        body.s("bio")?.let { u["creator_bio"] = it }
        body.s("username")?.trim()?.let { name ->
            if (state.users.first { it["id"] != myId && (it.str("creator_username") ?: "").equals(name, true) } != null) fail(409, "Benutzername vergeben")
            u["creator_username"] = name
        }
        null
    }
    r.post("creator/profile/banner") { me()["banner_url"] = state.store("creator/banners", file(), myId); rec("url" to me()["banner_url"]) }
    r.post("creator/profile/image") { me()["creator_image_url"] = state.store("creator/images", file(), myId); rec("url" to me()["creator_image_url"]) }
    r.get("creators/{creatorId}/profile") {
        val u = state.needUser(p("creatorId"))
        rec("id" to u["id"], "name" to u["name"], "username" to (u["creator_username"] ?: u["name"]), "bio" to u["creator_bio"],
            "profile_image_url" to (u["creator_image_url"] ?: u["profile_image_url"]), "banner_url" to u["banner_url"],
            "subscriber_count" to subscribers(u["id"] as String),
            "spark_count" to state.content.filter { it["creator_id"] == u["id"] && it["media_type"] in SPARK_TYPES }.size,
            "is_subscribed" to subscribed(u["id"] as String))
    }
    r.get("creators/{creatorId}/content") {
        state.needUser(p("creatorId"))
        state.content.filter { it["creator_id"] == p("creatorId") }.reversed().map { contentView(it) }
    }
    // No media server runs here: the live flag and times are kept, there is no playback URL.
    r.get("creators/{creatorId}/live") {
        val u = state.needUser(p("creatorId"))
        rec("creator_id" to u["id"], "is_live" to u.flag("is_streaming"), "playback_url" to null,
            "title" to if (u.flag("is_streaming")) (u["creator_username"] ?: u["name"]) else null, "viewer_count" to 0,
            "started_at" to u["stream_started_at"])
    }
    r.get("creators/{creatorId}/subscription") { rec("is_subscribed" to subscribed(state.needUser(p("creatorId"))["id"] as String)) }
    r.post("creators/{creatorId}/subscription") {
        val creator = state.needUser(p("creatorId"))
        val cid = creator["id"] as String
        if (cid == myId) fail(400, "Eigenes Abo")
        if (!creator.flag("is_creator")) fail(404, "Kein Creator")
        if (subscribed(cid)) return@post rec("success" to true, "new_balance" to me().int("styx"), "message" to "Schon abonniert")
        val price = creator.int("subscription_price")
        state.charge(me(), price, "Abo")
        state.credit(creator, "styx_received", price)
        state.subscriptions.add("user_id" to myId, "creator_id" to cid, "until" to Instant.now().plusSeconds(Prices.SUBSCRIPTION_DAYS * 86_400).toString())
        rec("success" to true, "new_balance" to me().int("styx"), "message" to "Abonniert für $price Styx")
    }
    r.get("creator/stream/key") {
        creatorOnly()
        val key = me().getOrPut("stream_key") { state.token(12) }
        rec("rtmp_url" to "rtmp://${origin.substringAfter("://").substringBefore(':')}/live", "stream_key" to key)
    }
    r.post("creator/stream/start") {
        creatorOnly()
        me()["is_streaming"] = true
        me()["stream_started_at"] = now()
        state.subscriptions.filter { it["creator_id"] == myId }.forEach { push(it.str("user_id"), "creator_live", rec("creator_id" to myId)) }
        null
    }
    r.post("creator/stream/end") { me()["is_streaming"] = false; me()["stream_started_at"] = null; null }

    r.post("creator/payout") {
        val u = me()
        val iban = need("iban").replace(" ", "").uppercase()
        if (iban.length < 15 || !iban.take(2).all { it.isLetter() }) fail(400, "IBAN ungültig")
        need("name"); need("email")
        val diamonds = u.int("diamonds")
        if (diamonds <= 0) fail(400, "Keine Diamanten zum Auszahlen")
        u["diamonds"] = 0
        val euro = "%.2f".format(diamonds * state.diamondRate)
        state.log("Auszahlung beantragt: ${u["fake_number"]} $diamonds Diamanten = $euro € an $iban")
        rec("success" to true, "diamonds_deducted" to diamonds, "message" to "Auszahlung über $euro € beantragt")
    }
    r.post("creator/styx/convert") {
        val u = me()
        val amount = body.i("amount") ?: fail(400, "amount fehlt")
        if (amount <= 0) fail(400, "Ungültiger Betrag")
        if (u.int("styx_received") < amount) fail(402, "Nicht genug erhaltene Styx")
        u["styx_received"] = u.int("styx_received") - amount
        state.credit(u, "diamonds", amount)
        rec("success" to true, "new_styx_received" to u.int("styx_received"), "new_diamonds" to u.int("diamonds"),
            "message" to "$amount Styx in $amount Diamanten getauscht")
    }
    r.post("creator/styx/transfer") {
        val u = me()
        val amount = body.i("amount") ?: fail(400, "amount fehlt")
        if (amount <= 0) fail(400, "Ungültiger Betrag")
        when (need("direction")) {
            "to_creator" -> { state.charge(u, amount, "Übertrag ins Creator-Konto"); state.credit(u, "styx_received", amount) }
            "to_user" -> {
                if (u.int("styx_received") < amount) fail(402, "Nicht genug Styx im Creator-Konto")
                u["styx_received"] = u.int("styx_received") - amount
                state.credit(u, "styx", amount)
            }
            else -> fail(400, "direction muss to_creator oder to_user sein")
        }
        rec("success" to true, "new_user_styx" to u.int("styx"), "new_creator_styx" to u.int("styx_received"), "message" to "$amount Styx übertragen")
    }
    r.get("creator/diamond-rate") { rec("diamond_to_euro_rate" to state.diamondRate) }

    r.post("creator/applications") {
        if (me().flag("is_creator")) fail(409, "Du bist schon Creator")
        if (state.applications.first { it["user_id"] == myId && it["status"] == "pending" } != null) fail(409, "Es gibt schon eine offene Bewerbung")
        val age = body.i("age") ?: fail(400, "Feld 'age' fehlt")
        if (age < 18) fail(400, "Creator erst ab 18")
        val bio = need("bio"); val email = need("email")
        state.charge(me(), Prices.CREATOR_APPLICATION, "Die Creator-Bewerbung")
        val a = state.applications.add("user_id" to myId, "bio" to bio, "age" to age, "email" to email,
            "references" to body.s("references"), "content_types" to body.strs("content_types").orEmpty(), "status" to "pending",
            "admin_note" to null, "messages" to mutableListOf<Any?>())
        applicationView(state, a)
    }
    r.get("creator/applications/mine") { state.applications.filter { it["user_id"] == myId }.reversed().map { applicationView(state, it) } }
    r.post("creator/applications/{applicationId}/messages") {
        val a = state.applications[p("applicationId")]?.takeIf { it["user_id"] == myId } ?: fail(404, "Bewerbung nicht gefunden")
        a.list("messages") += rec("message" to need("message"), "from_admin" to false, "created_at" to now())
        null
    }

    r.post("articles") {
        val price = body.d("price_styx") ?: fail(400, "price_styx fehlt")
        if (price < 0) fail(400, "Ungültiger Preis")
        val a = state.articles.add("user_id" to myId, "title" to need("title"), "description" to (body.s("description") ?: ""),
            "price_styx" to price, "category" to need("category"), "license" to (body.s("license") ?: ""),
            "is_music" to (body.b("is_music") == true), "is_3d_model" to (body.b("is_3d_model") == true), "is_18plus" to (body.b("is_18plus") == true))
        pick(a, "id", "title", "description", "price_styx", "category", "license", "is_music", "is_3d_model", "is_18plus", "created_at")
    }
    r.post("articles/{articleId}/file") {
        val a = state.articles[p("articleId")]?.takeIf { it["user_id"] == myId } ?: fail(404, "Artikel nicht gefunden")
        val f = file()
        a["file_url"] = state.store("articles", f, myId)
        rec("article_id" to a["id"], "file_url" to a["file_url"], "filename" to f.fileName, "file_size" to f.bytes.size.toLong())
    }

    // ── Payments: no payment provider is connected, so nothing is ever paid ────────────────

    r.post("payments/stripe/intent") { fail(503, "Kein Zahlungsanbieter angebunden") }
    r.post("payments/stripe/confirm") {
        state.log("Zahlungsbestätigung ${body.s("payment_intent_id")}: nichts bezahlt")
        rec("added" to 0, "new_balance" to me().int("styx"), "detail" to "Keine Zahlung eingegangen")
    }
    r.post("payments/play/confirm") {
        state.log("Kaufbestätigung ${body.s("product_id")}: nichts bezahlt")
        rec("added" to 0, "styx" to me().int("styx"), "detail" to "Keine Zahlung eingegangen")
    }

    // ── Forum ─────────────────────────────────────────────────────────────────────────────

    r.get("vip/categories") {
        state.categories.filter { it["parent_id"] == q("parent_id") }.map { c ->
            pick(c, "id", "name", "parent_id", "icon").also {
                it["children_count"] = state.categories.filter { x -> x["parent_id"] == c["id"] }.size
                it["thread_count"] = state.threads.filter { t -> t["category_id"] == c["id"] }.size
            }
        }
    }
    r.get("vip/categories/{categoryId}/threads") {
        state.categories.need(p("categoryId"), "Kategorie")
        val radar = q("radar") == "true"
        val lat = q("lat")?.toDoubleOrNull()
        val lng = q("lng")?.toDoubleOrNull()
        state.threads.filter { t ->
            t["category_id"] == p("categoryId") && (!radar || (lat != null && lng != null && t["latitude"] != null &&
                distanceKm(lat, lng, (t["latitude"] as Number).toDouble(), (t["longitude"] as Number).toDouble()) <= RADAR_KM))
        }.sortedByDescending { it.str("last_reply_at") ?: it.str("created_at") }.map { threadView(it) }
    }
    r.post("vip/threads") {
        state.categories.need(need("category_id"), "Kategorie")
        threadView(state.threads.add("category_id" to body.s("category_id"), "title" to need("title"), "author_id" to myId,
            "latitude" to body.d("latitude"), "longitude" to body.d("longitude"), "last_reply_at" to null))
    }
    r.patch("vip/threads/{threadId}") {
        val t = thread()
        if (t["author_id"] != myId) fail(403, "Nicht dein Thread")
        t["title"] = need("title")
        threadView(t)
    }
    r.delete("vip/threads/{threadId}") {
        val t = thread()
        if (t["author_id"] != myId && !me().flag("is_admin") && !me().flag("is_moderator")) fail(403, "Nicht dein Thread")
        state.threads.remove(t["id"] as String)
        state.threadMessages.removeIf { it["thread_id"] == t["id"] }
        null
    }
    r.get("vip/threads/{threadId}/messages") {
        thread()
        state.threadMessages.filter { it["thread_id"] == p("threadId") }.map { threadMessageView(it) }
    }
    r.post("vip/threads/{threadId}/messages") {
        val t = thread()
        val m = state.threadMessages.add("thread_id" to t["id"], "author_id" to myId, "content" to need("content"),
            "media_url" to body.s("media_url"), "media_type" to (body.s("media_type") ?: "text"), "likes" to mutableListOf<Any?>())
        t["last_reply_at"] = m["created_at"]
        if (t["author_id"] != myId) push(t.str("author_id"), "forum_reply", rec("thread_id" to t["id"]))
        threadMessageView(m)
    }
    r.post("vip/threads/{threadId}/messages/{messageId}/like") {
        val m = state.threadMessages[p("messageId")]?.takeIf { it["thread_id"] == p("threadId") } ?: fail(404, "Beitrag nicht gefunden")
        toggle(m.list("likes"))
        null
    }
    r.get("vip/discussions") {
        state.discussions.filter { q("category") == null || it["category"] == q("category") }.reversed().map { discussionView(it) }
    }
    r.post("vip/discussions") {
        discussionView(state.discussions.add("title" to need("title"), "content" to need("content"), "category" to need("category"),
            "author_id" to myId, "likes" to mutableListOf<Any?>()))
    }
    r.post("vip/discussions/{discussionId}/like") {
        val d = state.discussions.need(p("discussionId"), "Diskussion")
        rec("liked" to toggle(d.list("likes")), "likes_count" to d.list("likes").size)
    }
    r.get("vip/discussions/{discussionId}/replies") {
        state.discussions.need(p("discussionId"), "Diskussion")
        state.replies.filter { it["discussion_id"] == p("discussionId") }.map { replyView(it) }
    }
    r.post("vip/discussions/{discussionId}/replies") {
        val d = state.discussions.need(p("discussionId"), "Diskussion")
        replyView(state.replies.add("discussion_id" to d["id"], "author_id" to myId, "content" to need("content")))
    }
    r.get("vip/search") {
        val q = (q("q") ?: fail(400, "q fehlt")).lowercase()
        fun hit(vararg s: Any?) = s.any { (it as? String)?.lowercase()?.contains(q) == true }
        val found = state.content.filter { hit(it["title"], it["description"], it["category"]) }.reversed()
        rec("sparks" to found.filter { it["media_type"] in SPARK_TYPES }.map { contentView(it) },
            "content" to found.filter { it["media_type"] !in SPARK_TYPES }.map { contentView(it) },
            "threads" to state.threads.filter { hit(it["title"]) }.map { threadView(it) })
    }

    // ── Music library ─────────────────────────────────────────────────────────────────────

    r.get("music/library") {
        val q = q("q")?.lowercase()
        state.tracks.filter { visibleTrack(it) && (q == null || "${it["artist"]} ${it["song_title"]}".lowercase().contains(q)) }.map {
            rec("id" to it["id"], "title" to (it["song_title"] ?: ""), "artist" to (it["artist"] ?: ""), "audio_url" to it["url"],
                "cover_url" to it["cover_url"], "duration_seconds" to it.int("duration"))
        }
    }
    r.get("music/by-url") {
        val url = q("url") ?: fail(400, "url fehlt")
        trackView(state.tracks.first { (it["url"] == url || url.endsWith(it.str("url") ?: "\u0000")) && visibleTrack(it) } ?: fail(404, "Titel nicht gefunden"))
    }
    r.post("music/tracks") {
        val f = file()
        val preRelease = body.b("is_pre_release") == true
        if (preRelease && !me().flag("is_creator") && !me().flag("is_admin")) fail(403, "Vorabveröffentlichungen nur für Creator")
        val t = state.tracks.add("url" to state.store("music", f, myId), "artist" to body.s("artist"), "song_title" to (body.s("song_title") ?: f.fileName.substringBeforeLast('.')),
            "year" to body.s("year"), "lyrics" to body.s("lyrics"), "producer" to body.s("producer"), "cover_url" to null,
            "duration" to wavSeconds(f.bytes), "preview_offset_sec" to (body.i("preview_offset_sec") ?: 0), "is_pre_release" to preRelease,
            "source" to "upload", "uploader_id" to myId)
        trackView(t)
    }
    r.patch("music/tracks/{trackId}") {
        val t = ownTrack()
        for (k in listOf("artist", "song_title", "year", "lyrics", "producer")) body.s(k)?.let { t[k] = it }
        body.i("preview_offset_sec")?.let { t["preview_offset_sec"] = it }
        body.b("is_pre_release")?.let { t["is_pre_release"] = it }
        trackView(t)
    }
    r.delete("music/tracks/{trackId}") { state.tracks.remove(ownTrack()["id"] as String); null }
    r.post("music/tracks/api") {
        val audiusId = need("audius_id")
        val t = state.tracks.first { it["audius_id"] == audiusId } ?: state.tracks.add(
            "url" to need("stream_url"), "artist" to body.s("artist"), "song_title" to need("title"), "cover_url" to body.s("cover_url"),
            "duration" to (body.i("duration") ?: 0), "preview_offset_sec" to 0, "is_pre_release" to false, "source" to "audius",
            "audius_id" to audiusId, "uploader_id" to myId)
        trackView(t)
    }

    r.get("music/user") {
        state.userMusic.filter {
            it["user_id"] == myId && (q("favorites_only") != "true" || it.flag("favorit")) &&
                (q("playlist_id")?.let { pl -> it["playlist_id"] == pl } ?: true)
        }.reversed().map { userMusicView(it) }
    }
    r.post("music/user") {
        val url = need("music_url")
        val e = state.userMusic.first { it["user_id"] == myId && it["music_url"] == url && it["playlist_id"] == null }
            ?: state.userMusic.add("user_id" to myId, "music_url" to url, "favorit" to false, "playlist_id" to null)
        e["music_title"] = need("music_title"); e["artist"] = body.s("artist")
        body.i("play_time_sec")?.let { e["play_time_sec"] = it }
        userMusicView(e)
    }
    r.delete("music/user/{entryId}") { state.userMusic.remove(musicEntry()["id"] as String); null }
    r.put("music/user/{entryId}/favorite") {
        val e = musicEntry()
        e["favorit"] = body.b("favorit") == true
        userMusicView(e)
    }
    r.post("music/user/{entryId}/playlist") {
        val e = musicEntry()
        val (id, name) = body.s("playlist_id")?.let { pl ->
            val existing = state.userMusic.first { it["user_id"] == myId && it["playlist_id"] == pl } ?: fail(404, "Playlist nicht gefunden")
            pl to existing["playlist_name"]
        } ?: (newId() to (body.s("playlist_name")?.takeIf { it.isNotBlank() } ?: fail(400, "playlist_id oder playlist_name fehlt")))
        if (state.userMusic.first { it["user_id"] == myId && it["playlist_id"] == id && it["music_url"] == e["music_url"] } == null) {
            state.userMusic.add("user_id" to myId, "music_url" to e["music_url"], "music_title" to e["music_title"], "artist" to e["artist"],
                "play_time_sec" to e["play_time_sec"], "favorit" to e["favorit"], "playlist_id" to id, "playlist_name" to name)
        }
        null
    }
    r.get("music/playlists") {
        state.userMusic.filter { it["user_id"] == myId && it["playlist_id"] != null }.groupBy { it["playlist_id"] as String }
            .map { (id, entries) -> rec("playlist_id" to id, "playlist_name" to entries.first()["playlist_name"], "track_count" to entries.size) }
    }

    // Library access for the alarm app: it asks (the POST below, its side of the exchange), the user approves or revokes.
    r.post("music/nocturn/requests") {
        val g = state.nocturn.add("user_id" to myId, "app_name" to (body.s("app_name") ?: "NocTurn"), "device_name" to body.s("device_name"),
            "status" to "pending", "granted_at" to null)
        push(myId, "nocturn_media_grant", rec("request_id" to g["id"]), null)
        rec("request_id" to g["id"], "status" to "pending")
    }
    r.get("music/nocturn/grants") {
        state.nocturn.filter { it["user_id"] == myId && it["status"] == "approved" }.map { pick(it, "id", "app_name", "device_name", "granted_at") }
    }
    r.get("music/nocturn/requests/{requestId}") {
        pick(nocturnRequest(), "app_name", "device_name", "status", "created_at").also { it["request_id"] = p("requestId") }
    }
    r.post("music/nocturn/requests/{requestId}/approve") {
        val g = nocturnRequest()
        if (g["status"] != "pending") fail(409, "Anfrage ist schon entschieden")
        g["status"] = "approved"; g["granted_at"] = now()
        null
    }
    r.delete("music/nocturn/grants/{grantId}") {
        val g = state.nocturn[p("grantId")]?.takeIf { it["user_id"] == myId && it["status"] == "approved" } ?: fail(404, "Freigabe nicht gefunden")
        g["status"] = "revoked"
        null
    }
}

// ── Helpers ────────────────────────────────────────────────────────────────────────────────

private const val RADAR_KM = 25.0

private fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val h = Math.sin(dLat / 2).let { it * it } + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2).let { it * it }
    return 2 * 6371.0 * Math.asin(Math.sqrt(h))
}

/** Adds or removes me; true if I am in the list afterwards. */
private fun Ctx.toggle(list: MutableList<Any?>): Boolean = if (myId in list) { list.remove(myId); false } else { list += myId; true }

private fun Ctx.creatorOnly() { if (!me().flag("is_creator") && !me().flag("is_admin")) fail(403, "Nur für Creator") }

private fun Ctx.subscribed(creatorId: String): Boolean =
    state.subscriptions.first { it["user_id"] == myId && it["creator_id"] == creatorId && parseInstant(it["until"])?.isAfter(Instant.now()) == true } != null

private fun Ctx.subscribers(creatorId: String): Int =
    state.subscriptions.filter { it["creator_id"] == creatorId && parseInstant(it["until"])?.isAfter(Instant.now()) == true }.map { it["user_id"] }.distinct().size

private fun Ctx.fillContent(c: Rec) {
    c["title"] = need("title"); c["category"] = need("category"); c["description"] = body.s("description") ?: ""
    c["content_html"] = body.s("content_html") ?: ""
    c["styx_cost"] = (body.i("styx_cost") ?: 0).also { if (it < 0) fail(400, "Ungültiger Preis") }
    c["preview_image_url"] = body.s("preview_image_url"); c["media_url"] = body.s("media_url")
    c["media_type"] = body.s("media_type") ?: "article"; c["slug"] = body.s("slug")
}

private fun Ctx.ownContent(): Rec =
    state.content[p("contentId")]?.takeIf { it["creator_id"] == myId } ?: fail(404, "Beitrag nicht gefunden")

/** Paid content stays locked (no body, no media) until bought, for subscribers, and for its creator. */
fun Ctx.contentView(c: Rec): Rec {
    val creator = state.user(c.str("creator_id"))
    val v = pick(c, "id", "creator_id", "account_id", "title", "description", "category", "content_html", "media_url", "media_type",
        "preview_image_url", "spark_image_urls", "music_url", "music_title", "music_artist", "styx_cost", "created_at")
    v["creator_name"] = creator?.get("name")
    v["creator_username"] = creator?.get("creator_username") ?: creator?.get("name")
    v["creator_fake_number"] = creator?.get("fake_number")
    v["creator_profile_image_url"] = creator?.get("creator_image_url") ?: creator?.get("profile_image_url")
    v["is_creator_online"] = c["creator_id"] in state.online
    v["is_live"] = creator?.flag("is_streaming") == true
    v["likes_count"] = c.list("likes").size
    v["saved"] = myId in c.list("saves")
    v["liked"] = myId in c.list("likes")
    val locked = c.int("styx_cost") > 0 && c["creator_id"] != myId && myId !in c.list("purchases") && !subscribed(c["creator_id"] as String)
    v["is_locked"] = locked
    if (locked) { v.remove("content_html"); v.remove("media_url"); v.remove("spark_image_urls") }
    return v
}

private fun Ctx.liveEntry(u: Rec): Rec = rec(
    "id" to "live-${u["id"]}", "creator_id" to u["id"], "title" to (u["creator_username"] ?: u["name"]), "media_type" to "live",
    "creator_name" to u["name"], "creator_username" to (u["creator_username"] ?: u["name"]),
    "creator_profile_image_url" to (u["creator_image_url"] ?: u["profile_image_url"]), "is_live" to true,
    "is_creator_online" to (u["id"] in state.online), "created_at" to u["stream_started_at"],
)

private fun Ctx.newSpark(type: String): Rec {
    val musicId = body.s("music_id")
    val origin = body.s("sound_origin_spark_id")?.let { state.content[it] }
    val track = musicId?.let { state.tracks[it] }
    return state.content.add(
        "creator_id" to myId, "account_id" to myId, "media_type" to type, "title" to body.s("title"), "description" to body.s("description"),
        "category" to body.s("category"), "styx_cost" to 0, "music_id" to musicId, "sound_origin_spark_id" to origin?.get("id"),
        "music_url" to (track?.get("url") ?: origin?.get("music_url")),
        "music_title" to (body.s("music_title") ?: track?.get("song_title") ?: origin?.get("music_title")),
        "music_artist" to (body.s("music_artist") ?: track?.get("artist") ?: origin?.get("music_artist")),
        "music_cover_url" to body.s("music_cover_url"),
        "likes" to mutableListOf<Any?>(), "saves" to mutableListOf<Any?>(), "purchases" to mutableListOf<Any?>(), "views" to 0, "watch_seconds" to 0.0,
    )
}

private fun Ctx.spark(): Rec = state.content[p("sparkId")]?.takeIf { it["media_type"] in SPARK_TYPES } ?: fail(404, "Spark nicht gefunden")
private fun Ctx.ownSpark(): Rec = spark().takeIf { it["creator_id"] == myId } ?: fail(403, "Nicht dein Spark")

private fun Ctx.commentView(c: Rec): Rec {
    val u = state.user(c.str("user_id"))
    return pick(c, "id", "spark_id", "user_id", "text", "image_url", "created_at").also {
        it["user_name"] = u?.get("name"); it["user_fake_number"] = u?.get("fake_number"); it["user_profile_image_url"] = u?.get("profile_image_url")
        it["likes_count"] = c.list("likes").size; it["liked"] = myId in c.list("likes")
    }
}

fun applicationView(state: State, a: Rec): Rec = pick(a, "id", "user_id", "bio", "age", "email", "references", "content_types", "status",
    "admin_note", "messages", "created_at").also { it["user_name"] = state.name(a.str("user_id")) }

private fun Ctx.thread(): Rec = state.threads.need(p("threadId"), "Thread")

private fun Ctx.threadView(t: Rec): Rec = pick(t, "id", "category_id", "title", "author_id", "last_reply_at", "created_at", "latitude", "longitude").also {
    val msgs = state.threadMessages.filter { m -> m["thread_id"] == t["id"] }
    it["author_name"] = state.name(t.str("author_id"))
    it["replies_count"] = msgs.size
    it["first_image_url"] = msgs.firstOrNull { m -> m["media_type"] == "image" }?.get("media_url")
}

private fun Ctx.threadMessageView(m: Rec): Rec = pick(m, "id", "thread_id", "author_id", "content", "media_url", "media_type", "created_at").also {
    val u = state.user(m.str("author_id"))
    it["author_name"] = u?.get("name"); it["author_profile_image_url"] = u?.get("profile_image_url")
    it["likes_count"] = m.list("likes").size; it["is_liked_by_me"] = myId in m.list("likes")
}

private fun Ctx.discussionView(d: Rec): Rec = pick(d, "id", "title", "content", "category", "author_id", "created_at").also {
    it["author_name"] = state.name(d.str("author_id"))
    it["replies_count"] = state.replies.filter { r -> r["discussion_id"] == d["id"] }.size
    it["likes_count"] = d.list("likes").size
    it["liked"] = myId in d.list("likes")
}

private fun Ctx.replyView(r: Rec): Rec =
    pick(r, "id", "discussion_id", "author_id", "content", "created_at").also { it["author_name"] = state.name(r.str("author_id")) }

/** Pre-releases are heard only by their uploader, admins and accounts with pre-release access. */
private fun Ctx.visibleTrack(t: Rec): Boolean =
    !t.flag("is_pre_release") || t["uploader_id"] == myId || me().flag("is_admin") || me().flag("has_pre_release_access")

private fun Ctx.ownTrack(): Rec {
    val t = state.tracks.need(p("trackId"), "Titel")
    if (t["uploader_id"] != myId && !me().flag("is_admin")) fail(403, "Nicht dein Titel")
    return t
}

private fun trackView(t: Rec): Rec = pick(t, "id", "url", "artist", "song_title", "year", "lyrics", "producer", "cover_url", "duration",
    "preview_offset_sec", "is_pre_release", "source")

private fun Ctx.musicEntry(): Rec = state.userMusic[p("entryId")]?.takeIf { it["user_id"] == myId } ?: fail(404, "Eintrag nicht gefunden")

/** "lokal": the URL points to a file on the device. */
private fun userMusicView(e: Rec): Rec = pick(e, "id", "music_url", "music_title", "artist", "play_time_sec", "favorit", "playlist_id",
    "playlist_name", "created_at").also {
    it["lokal"] = (e.str("music_url") ?: "").let { u -> u.startsWith("content://") || u.startsWith("file://") || u.startsWith("/storage/") }
}

private fun Ctx.nocturnRequest(): Rec = state.nocturn[p("requestId")]?.takeIf { it["user_id"] == myId } ?: fail(404, "Anfrage nicht gefunden")
