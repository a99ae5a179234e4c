// Stand-in for the app's backend server: the table-driven router of the REST API (paths relative
// to /api/), the per-call context the handlers read, and the JSON helpers they share.
package com.pellavio.stub

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.ToNumberPolicy
import java.time.Instant
import java.util.UUID

/** A stored record: JSON field names (snake_case) to values, as the app's DTOs read them. */
typealias Rec = MutableMap<String, Any?>

/** An error answer: HTTP [code] with `{"detail": detail}`. */
class HttpError(val code: Int, val detail: String) : RuntimeException(detail)

/** An answer with a status other than 200 (or 204 for a handler that returns nothing). */
class Reply(val code: Int, val body: Any?)

/** One uploaded file of a multipart request. */
class Upload(val part: String, val fileName: String, val contentType: String?, val bytes: ByteArray)

enum class Access { OPEN, USER, ADMIN }

val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()

fun now(): String = Instant.now().toString()
fun newId(): String = UUID.randomUUID().toString()
fun rec(vararg fields: Pair<String, Any?>): Rec = linkedMapOf(*fields)
fun fail(code: Int, detail: String): Nothing = throw HttpError(code, detail)

/** The records of one kind, in insertion order; each gets an "id" and a "created_at". */
class Table {
    val rows = LinkedHashMap<String, Rec>()

    fun add(vararg fields: Pair<String, Any?>): Rec {
        val r = rec("id" to newId(), *fields)
        r.putIfAbsent("created_at", now())
        rows[r["id"] as String] = r
        return r
    }

    operator fun get(id: String?): Rec? = id?.let { rows[it] }
    fun need(id: String, what: String = "Eintrag"): Rec = rows[id] ?: fail(404, "$what nicht gefunden")
    fun all(): List<Rec> = rows.values.toList()
    fun filter(p: (Rec) -> Boolean): List<Rec> = rows.values.filter(p)
    fun first(p: (Rec) -> Boolean): Rec? = rows.values.firstOrNull(p)
    fun remove(id: String?): Rec? = id?.let { rows.remove(it) }
    fun removeIf(p: (Rec) -> Boolean): Int {
        val gone = rows.values.filter(p)
        gone.forEach { rows.remove(it["id"]) }
        return gone.size
    }
    fun clear() = rows.clear()
}

/** Copies [keys] of [r] into a new record (absent keys stay absent). */
fun pick(r: Rec, vararg keys: String): Rec = linkedMapOf<String, Any?>().also { out -> keys.forEach { if (it in r) out[it] = r[it] } }

@Suppress("UNCHECKED_CAST")
fun Rec.list(key: String): MutableList<Any?> = getOrPut(key) { mutableListOf<Any?>() } as MutableList<Any?>
@Suppress("UNCHECKED_CAST")
fun Rec.map(key: String): MutableMap<String, Any?> = getOrPut(key) { linkedMapOf<String, Any?>() } as MutableMap<String, Any?>
fun Rec.str(key: String): String? = this[key] as? String
fun Rec.int(key: String): Int = (this[key] as? Number)?.toInt() ?: 0
fun Rec.flag(key: String): Boolean = this[key] == true

// ── JSON request bodies ────────────────────────────────────────────────────────────────────

fun JsonObject.el(key: String): JsonElement? = get(key)?.takeUnless { it.isJsonNull }
fun JsonObject.s(key: String): String? = el(key)?.let { if (it.isJsonPrimitive) it.asString else it.toString() }
fun JsonObject.i(key: String): Int? = el(key)?.let { runCatching { it.asDouble.toInt() }.getOrNull() }
fun JsonObject.d(key: String): Double? = el(key)?.let { runCatching { it.asDouble }.getOrNull() }
fun JsonObject.b(key: String): Boolean? = el(key)?.let { e ->
    if (e.isJsonPrimitive && e.asJsonPrimitive.isBoolean) e.asBoolean else e.asString.lowercase().let { it == "true" || it == "1" }
}
fun JsonObject.strs(key: String): List<String>? = el(key)?.let { e ->
    if (e.isJsonArray) e.asJsonArray.mapNotNull { it.takeUnless { x -> x.isJsonNull }?.asString }
    else e.asString.split(',').map { it.trim() }.filter { it.isNotEmpty() }
}

/** The plain value Gson would make of [e]: maps, lists, strings, Long or Double, booleans. */
fun plain(e: JsonElement?): Any? = when {
    e == null || e.isJsonNull -> null
    e.isJsonObject -> e.asJsonObject.entrySet().associateTo(linkedMapOf()) { it.key to plain(it.value) }
    e.isJsonArray -> e.asJsonArray.map { plain(it) }
    else -> {
        val p = e.asJsonPrimitive
        when {
            p.isBoolean -> p.asBoolean
            p.isNumber -> p.asNumber.toDouble().let { if (it % 1.0 == 0.0 && kotlin.math.abs(it) < 1e15) it.toLong() else it }
            else -> p.asString
        }
    }
}

fun jsonOf(fields: Map<String, String>): JsonObject = JsonObject().also { o -> fields.forEach { (k, v) -> o.add(k, JsonPrimitive(v)) } }
fun JsonArray?.orEmpty(): JsonArray = this ?: JsonArray()

// ── Calls and routes ───────────────────────────────────────────────────────────────────────

/** What a handler sees of one request; [events] are WebSocket pushes sent after it returns. */
class Ctx(
    val state: State,
    val user: Rec?,
    val token: String?,
    val params: Map<String, String>,
    val query: Map<String, String>,
    val body: JsonObject,
    val files: List<Upload>,
    /** http://host:port of the request, for absolute URLs. */
    val origin: String,
) {
    val events = mutableListOf<Pair<String, Map<String, Any?>>>()
    /** Users whose WebSocket connections are closed after the call (null: everybody). */
    val kicks = mutableListOf<String?>()

    fun me(): Rec = user ?: fail(401, "Nicht angemeldet")
    val myId: String get() = me()["id"] as String
    fun p(name: String): String = params.getValue(name)
    fun q(name: String): String? = query[name]?.takeIf { it.isNotEmpty() }

    /** Required string field of the body (400 when missing or blank). */
    fun need(key: String): String = body.s(key)?.takeIf { it.isNotBlank() } ?: fail(400, "Feld '$key' fehlt")
    fun file(part: String? = null): Upload =
        (if (part == null) files.firstOrNull() else files.firstOrNull { it.part == part }) ?: fail(400, "Datei fehlt")

    /** Queues a WebSocket message of [type] to every open session of [userId]. */
    fun push(userId: String?, type: String, payload: Map<String, Any?>, senderId: String? = user?.get("id") as String?) {
        if (userId == null) return
        events += userId to linkedMapOf("type" to type, "sender_id" to senderId, "receiver_id" to userId, "payload" to payload)
    }
}

class Route(val method: String, pattern: String, val access: Access, val handler: Ctx.() -> Any?) {
    val segments = pattern.trim('/').split('/')
    private val literals = segments.count { !it.startsWith("{") }

    /** Path parameters if [path] matches, else null. */
    fun match(path: List<String>): Map<String, String>? {
        if (path.size != segments.size) return null
        val out = HashMap<String, String>()
        for ((s, v) in segments.zip(path)) {
            if (s.startsWith("{")) out[s.trim('{', '}')] = v else if (s != v) return null
        }
        return out
    }

    val specificity get() = literals
}

/** The route table: handlers are registered per verb and path; the most literal match wins. */
class Router {
    private val routes = mutableListOf<Route>()

    fun add(method: String, pattern: String, access: Access, handler: Ctx.() -> Any?) {
        routes += Route(method, pattern, access, handler)
    }

    fun get(p: String, a: Access = Access.USER, h: Ctx.() -> Any?) = add("GET", p, a, h)
    fun post(p: String, a: Access = Access.USER, h: Ctx.() -> Any?) = add("POST", p, a, h)
    fun put(p: String, a: Access = Access.USER, h: Ctx.() -> Any?) = add("PUT", p, a, h)
    fun patch(p: String, a: Access = Access.USER, h: Ctx.() -> Any?) = add("PATCH", p, a, h)
    fun delete(p: String, a: Access = Access.USER, h: Ctx.() -> Any?) = add("DELETE", p, a, h)

    /** The route for [method] and [path] with its parameters; 405 if only other verbs match. */
    fun find(method: String, path: List<String>): Pair<Route, Map<String, String>>? {
        val hits = routes.mapNotNull { r -> r.match(path)?.let { r to it } }
        return hits.filter { it.first.method == method }.maxByOrNull { it.first.specificity }
            ?: if (hits.isNotEmpty()) fail(405, "Methode nicht erlaubt") else null
    }

    val size get() = routes.size
}
