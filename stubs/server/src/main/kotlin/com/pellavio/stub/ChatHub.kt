// Stand-in for the app's backend server: the chat WebSocket (/ws/{userId}). It relays chat, typing,
// receipts, call signalling and game events between connected users, and records chat messages
// so that the history endpoints (GET chats/{id}/messages, groups/{id}/messages) return them to
// whoever was offline. A stream's live chat (/ws/live/{creatorId}) goes to everyone in its room.
package com.pellavio.stub

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.ktor.websocket.DefaultWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

class ChatHub(private val state: State) {
    private val sessions = ConcurrentHashMap<String, MutableSet<DefaultWebSocketSession>>()
    private val liveRooms = ConcurrentHashMap<String, MutableSet<DefaultWebSocketSession>>()
    /** The push relay: what goes to a user without an open chat connection goes there. */
    val iris = IrisRelay(state)

    /** An outgoing frame: to every session of [userId] except [except]. */
    class Out(val userId: String, val message: Map<String, Any?>, val except: DefaultWebSocketSession? = null)

    fun connectionCount(): Int = sessions.values.sumOf { it.size }
    fun isOnline(userId: String): Boolean = sessions[userId]?.isNotEmpty() == true

    /** Serves one connection of [userId] until it closes. */
    suspend fun serve(userId: String, session: DefaultWebSocketSession) {
        sessions.getOrPut(userId) { ConcurrentHashMap.newKeySet() }.add(session)
        synchronized(state) {
            state.online += userId
            state.user(userId)?.let { it["last_active"] = now(); it["presence_online"] = true }
        }
        state.log("WebSocket verbunden: $userId")
        try {
            for (frame in session.incoming) {
                if (frame !is Frame.Text) continue
                val text = frame.readText()
                if (text.trim() == "ping") { session.send(Frame.Text("pong")); continue }
                send(handle(userId, session, text))
            }
        } finally {
            sessions[userId]?.remove(session)
            synchronized(state) {
                if (!isOnline(userId)) state.online -= userId
                state.user(userId)?.set("last_active", now())
            }
            state.log("WebSocket getrennt: $userId")
        }
    }

    /** Serves [userId] in the live chat of [creatorId]'s stream: each chat message goes to everyone in the room. */
    suspend fun serveLive(creatorId: String, userId: String, session: DefaultWebSocketSession) {
        val room = liveRooms.getOrPut(creatorId) { ConcurrentHashMap.newKeySet() }.apply { add(session) }
        try {
            for (frame in session.incoming) {
                val obj = runCatching { JsonParser.parseString((frame as Frame.Text).readText()).asJsonObject }.getOrNull() ?: continue
                val text = obj.s("text")?.takeIf { obj.s("type") == "chat_message" && it.isNotBlank() } ?: continue
                val msg = synchronized(state) {
                    mapOf("type" to "chat_message", "user_id" to userId, "user_name" to state.name(userId),
                        "profile_image_url" to state.user(userId)?.get("profile_image_url"), "text" to text, "timestamp" to now())
                }
                room.forEach { s -> runCatching { s.send(Frame.Text(gson.toJson(msg))) } }
            }
        } finally {
            room.remove(session)
        }
    }

    suspend fun send(out: List<Out>) {
        for (o in out) {
            val json = gson.toJson(o.message)
            if (!isOnline(o.userId)) iris.push(o.userId, o.message)
            sessions[o.userId]?.filter { it !== o.except }?.forEach { s -> runCatching { s.send(Frame.Text(json)) } }
        }
    }

    /** Pushes handler events (see [Ctx.push]). */
    suspend fun push(events: List<Pair<String, Map<String, Any?>>>) = send(events.map { Out(it.first, it.second) })

    /** Closes every connection of [userId] (blocked or deleted account, server restart). */
    suspend fun closeAll(userId: String? = null) {
        val targets = if (userId == null) sessions.values.flatten() else sessions[userId]?.toList().orEmpty()
        targets.forEach { runCatching { it.close() } }
    }

    private fun envelope(type: String, from: String?, to: String?, payload: Map<String, Any?>) =
        linkedMapOf("type" to type, "sender_id" to from, "receiver_id" to to, "payload" to payload)

    /** Handles one incoming frame of [me]; answers the frames to send. */
    fun handle(me: String, origin: DefaultWebSocketSession, text: String): List<Out> {
        val obj = runCatching { JsonParser.parseString(text) }.getOrNull()?.takeIf { it.isJsonObject }?.asJsonObject
            ?: return emptyList()
        val type = obj.s("type") ?: return emptyList()
        val to = obj.s("receiver_id")
        @Suppress("UNCHECKED_CAST")
        val payload = ((obj.el("payload")?.takeIf { it.isJsonObject }?.let { plain(it) }
            ?: plain(JsonObject().also { rest -> obj.entrySet().filter { it.key !in setOf("type", "sender_id", "receiver_id") }.forEach { rest.add(it.key, it.value) } }))
            as Map<String, Any?>).toMutableMap()
        return synchronized(state) { dispatch(me, origin, type, to, payload) }
    }

    private fun dispatch(me: String, origin: DefaultWebSocketSession, type: String, to: String?, p: MutableMap<String, Any?>): List<Out> {
        val out = mutableListOf<Out>()
        val user = state.user(me) ?: return out
        user["last_active"] = now()
        val group = to?.let { state.groups[it] }
        when (type) {
            "presence" -> { user["presence_online"] = p["online"] != false; return out }
            "chat_focus" -> { user["chat_focus"] = p["chat_id"]; return out }
            // A child without the call permission neither calls nor is called: the caller's call ends.
            "call_offer" -> if (to != null && group == null) {
                val key = if (p["call_type"] == "VOICE") "can_audio_call" else "can_video_call"
                if (!state.childMay(me, key) || !state.childMay(to, key)) return listOf(Out(me, envelope("call_end", to, me, emptyMap())))
            }
            // A bought stealth screenshot is used up instead of the notice to the partner.
            "screenshot" -> if (user.int("stealth_screenshots") > 0) { user["stealth_screenshots"] = user.int("stealth_screenshots") - 1; return out }
            "message" -> return directMessage(me, origin, to ?: return out, p)
            "group_message" -> return groupMessage(me, origin, (p["group_id"] as? String) ?: to ?: return out, p)
            "delivered", "read_receipt" -> receipt(me, type, to, p)
            "delete_message", "edit_message", "reaction", "pin_message" -> if (!changeMessage(me, type, p)) return out
            "listen_together_start", "listen_together_track", "listen_together_state", "listen_together_stop" ->
                if (to != null && group == null) listenTogether(me, to, type, p)
        }
        // Everything else (typing, calls, WebRTC, games, keys …) is relayed unchanged.
        relay(me, origin, type, to, p, out)
        return out
    }

    private fun relay(me: String, origin: DefaultWebSocketSession, type: String, to: String?, p: Map<String, Any?>, out: MutableList<Out>) {
        if (to == null) return
        val group = state.groups[to]
        val msg = envelope(type, me, to, p)
        when {
            group != null -> if (state.isMember(to, me)) state.memberIds(to).forEach { out += Out(it, msg, origin) }
            to == me -> out += Out(me, msg, origin)
            state.user(to) != null && !state.blocked(to, me) -> out += Out(to, msg)
        }
    }

    private fun directMessage(me: String, origin: DefaultWebSocketSession, to: String, p: MutableMap<String, Any?>): List<Out> {
        val out = mutableListOf<Out>()
        val receiver = state.user(to)
        if (receiver == null) {
            out += Out(me, envelope("error", null, me, mapOf("detail" to "Empfänger unbekannt", "client_message_id" to p["client_message_id"])))
            return out
        }
        // A message to someone who blocked the sender is acknowledged but neither kept nor delivered.
        val m = if (state.blocked(to, me)) rec("id" to newId(), "timestamp" to now()) else record(me, to, null, p)
        p["message_id"] = m["id"]
        p["timestamp"] = m["timestamp"]
        p.putIfAbsent("sender_name", state.name(me))
        out += Out(me, envelope("message_sent", null, me, mapOf("client_message_id" to p["client_message_id"], "message_id" to m["id"])))
        if (state.blocked(to, me)) return out
        val msg = envelope("message", me, to, p)
        // To the receiver with the sender's current public key, from which it derives the shared secret again.
        out += Out(to, envelope("message", me, to, p + ("partner_public_key" to state.user(me)?.get("public_key"))))
        out += Out(me, msg, origin)
        if (receiver.flag("is_bot")) out += botAnswer(receiver, me, p)
        return out
    }

    private fun groupMessage(me: String, origin: DefaultWebSocketSession, groupId: String, p: MutableMap<String, Any?>): List<Out> {
        val out = mutableListOf<Out>()
        if (!state.isMember(groupId, me)) {
            out += Out(me, envelope("error", null, me, mapOf("detail" to "Kein Mitglied der Gruppe", "group_id" to groupId)))
            return out
        }
        val m = record(me, groupId, groupId, p)
        p["message_id"] = m["id"]
        p["group_id"] = groupId
        p["timestamp"] = m["timestamp"]
        p.putIfAbsent("sender_name", state.name(me))
        out += Out(me, envelope("message_sent", null, me, mapOf("client_message_id" to p["client_message_id"], "message_id" to m["id"])))
        val msg = envelope("group_message", me, groupId, p)
        state.memberIds(groupId).forEach { out += Out(it, msg, if (it == me) origin else null) }
        return out
    }

    /** Stores a chat message as the history endpoints return it; a resent one (same client_message_id) is kept once. */
    private fun record(from: String, to: String, groupId: String?, p: Map<String, Any?>): Rec = p["client_message_id"]
        ?.let { c -> state.messages.first { it["sender_id"] == from && it["client_message_id"] == c } } ?: state.messages.add(
        "sender_id" to from, "receiver_id" to to, "group_id" to groupId,
        "content_blob" to p["content_blob"], "media_url" to p["media_url"], "media_type" to (p["media_type"] ?: "text"),
        "timestamp" to now(), "client_message_id" to p["client_message_id"],
        "reply_to_message_id" to p["reply_to_message_id"], "is_pinned" to false,
        "delivered_at" to null, "read_at" to null, "is_e2ee" to (p["is_e2ee"] == true),
    )

    private fun receipt(me: String, type: String, to: String?, p: Map<String, Any?>) {
        val at = now()
        val mid = p["message_id"] as? String
        val m = state.messages[mid]
        when {
            m != null && m["group_id"] != null -> if (type == "read_receipt" && state.isMember(m["group_id"] as String, me)) {
                m.map("reads").putIfAbsent(me, at)
            }
            m != null -> if (m["receiver_id"] == me) {
                if (m["delivered_at"] == null) m["delivered_at"] = at
                if (type == "read_receipt" && m["read_at"] == null) m["read_at"] = at
            }
            type == "read_receipt" && to != null -> state.messages
                .filter { it["sender_id"] == to && it["receiver_id"] == me && it["read_at"] == null }
                .forEach { it["read_at"] = at; if (it["delivered_at"] == null) it["delivered_at"] = at }
        }
    }

    /** Applies delete/edit/reaction/pin to the stored message; false if [me] may not. */
    private fun changeMessage(me: String, type: String, p: Map<String, Any?>): Boolean {
        val m = state.messages[p["message_id"] as? String] ?: return true
        val party = m["sender_id"] == me || m["receiver_id"] == me || (m["group_id"] as? String)?.let { state.isMember(it, me) } == true
        if (!party) return false
        when (type) {
            "delete_message" -> if (m["sender_id"] == me) state.messages.remove(m["id"] as String) else return false
            "edit_message" -> if (m["sender_id"] == me) { m["content_blob"] = p["content_blob"]; m["is_e2ee"] = p["is_e2ee"] == true } else return false
            "pin_message" -> m["is_pinned"] = p["pinned"] as? Boolean ?: true
            "reaction" -> {
                val emoji = p["emoji"] as? String ?: return false
                @Suppress("UNCHECKED_CAST")
                val map = (m["reaction"] as? String)?.let { runCatching { gson.fromJson(it, Map::class.java) as Map<String, List<String>> }.getOrNull() }
                    ?.mapValues { it.value.toMutableList() }?.toMutableMap() ?: mutableMapOf()
                val users = map.getOrPut(emoji) { mutableListOf() }
                if (p["action"] == "remove") users.remove(me) else if (me !in users) users.add(me)
                if (users.isEmpty()) map.remove(emoji)
                m["reaction"] = if (map.isEmpty()) null else gson.toJson(map)
            }
        }
        return true
    }

    private fun listenTogether(me: String, partner: String, type: String, p: Map<String, Any?>) {
        val key = listOf(me, partner).sorted().joinToString(":")
        val s = state.listenSessions.getOrPut(key) { rec("active" to false) }
        when (type) {
            "listen_together_stop" -> { s.clear(); s["active"] = false }
            "listen_together_state" -> {
                (p["is_playing"] as? Boolean)?.let { s["is_playing"] = it }
                (p["position_ms"] as? Number)?.let { s["position_ms"] = it.toLong() }
            }
            else -> {
                s["active"] = true; s["is_playing"] = true
                s["current_track_url"] = p["url"]; s["current_track_title"] = p["title"]
                s["position_ms"] = (p["position_ms"] as? Number)?.toLong() ?: 0L
            }
        }
        s["updated_at"] = Instant.now()
    }

    /** The echo bot answers each message in plain text. */
    private fun botAnswer(bot: Rec, to: String, p: Map<String, Any?>): List<Out> {
        val botId = bot["id"] as String
        val text = "Nachricht erhalten (${p["media_type"] ?: "text"}, ${(p["content_blob"] as? String)?.length ?: 0} Zeichen)"
        val m = record(botId, to, null, mapOf("content_blob" to text, "media_type" to "text"))
        val payload = mapOf("content_blob" to text, "media_type" to "text", "message_id" to m["id"], "timestamp" to m["timestamp"], "sender_name" to bot["name"])
        return listOf(Out(to, envelope("message", botId, to, payload)))
    }
}
