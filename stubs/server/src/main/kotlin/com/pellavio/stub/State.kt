// Stand-in for the app's backend server: the in-memory state (accounts, sessions, one table per
// kind of record), the rules on Styx, codes and tokens, and the views the endpoints answer with.
package com.pellavio.stub

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap

/** Start options of the server. */
data class Options(
    val port: Int = 8080,
    /** The first account registered under this name becomes admin. */
    val adminName: String? = null,
    val host: String = "127.0.0.1",
    val appVersion: String = "0.0.0",
    /** Prints the OTP codes (in place of SMS and e-mail) on stdout. */
    val printCodes: Boolean = true,
)

/** Prices and rewards in Styx, as the app names them. */
object Prices {
    const val VERIFICATION = 5000
    const val STEALTH_SCREENSHOTS = 1000
    const val STEALTH_SCREENSHOTS_COUNT = 10
    const val NEARBY_VISITORS = 300
    const val NEARBY_VISITORS_DAYS = 30L
    const val NEARBY_RESTORE = 5
    const val GAME_WIN_REWARD = 5
    const val WORMHOLE_REWARD = 1
    const val SUBSCRIPTION_DAYS = 30L
    const val CREATOR_APPLICATION = 1000
}

class State(val options: Options, val mediaDir: Path) {
    private val random = SecureRandom()
    val startedAt: Instant = Instant.now()

    // Accounts and sessions
    val users = Table()
    /** access token → {user_id, device_id} */
    val tokens = HashMap<String, Rec>()
    /** Known login devices per account: {user_id, fingerprint, device_name, last_login_at}. */
    val knownDevices = Table()
    /** New-device logins waiting for a code or another device's approval. */
    val deviceSessions = Table()
    /** Codes sent "by SMS or e-mail": key purpose:target → {code, expires}. */
    val codes = HashMap<String, Rec>()
    val resetTokens = HashMap<String, String>()
    val resetRequests = Table()
    val linkedDevices = Table()
    val qrRequests = Table()
    val irisTokens = Table()

    // Social
    /** Directed contact links: {owner_id, partner_id, status pending|accepted, is_anonymous}. */
    val contacts = Table()
    val blocks = Table()
    val reports = Table()
    val invites = Table()

    // Messages
    val messages = Table()
    val clearMarks = HashMap<String, String>()
    val scheduled = Table()
    val polls = Table()
    val stickers = Table()
    val uploads = Table()
    val backups = Table()
    val recordings = Table()
    val playlists = HashMap<String, List<Any?>>()
    val listenSessions = HashMap<String, Rec>()
    val groups = Table()
    val appointments = Table()
    val statuses = Table()

    // Nearby, games, family
    val nearby = HashMap<String, Rec>()
    val visits = Table()
    val likes = Table()
    val matches = Table()
    val nearbyMessages = Table()
    val questions = Table()
    val games = Table()
    val scores = Table()
    val sknch = Table()
    val families = Table()

    // Creators, forum, music, support
    val content = Table()
    val comments = Table()
    val subscriptions = Table()
    val applications = Table()
    val articles = Table()
    val categories = Table()
    val threads = Table()
    val threadMessages = Table()
    val discussions = Table()
    val replies = Table()
    val tracks = Table()
    val userMusic = Table()
    val nocturn = Table()
    val tickets = Table()

    // Server settings (admin)
    var onlyIris = false
    var diamondRate = 0.01
    var panelPasswordHash: String? = null
    val log = ArrayDeque<String>()
    val giphyKey: String = token(16)

    /** Users with an open WebSocket (kept by the hub). */
    val online: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun log(line: String) {
        val entry = "${now()} $line"
        synchronized(log) {
            log.addLast(entry)
            while (log.size > 2000) log.removeFirst()
        }
        println(entry)
    }

    fun token(bytes: Int = 24): String = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    fun digits(n: Int): String = (1..n).joinToString("") { random.nextInt(10).toString() }

    // ── Accounts ──────────────────────────────────────────────────────────────────────────

    fun hash(secret: String): String =
        MessageDigest.getInstance("SHA-256").digest(secret.toByteArray()).joinToString("") { "%02x".format(it) }

    fun checkPassword(u: Rec, password: String?): Boolean = password != null && u["password_hash"] == hash(password)

    fun userByLogin(login: String): Rec? = users.first { it["fake_number"] == login || it["lethe_id"] == login }
    fun userByPhone(phone: String): Rec? = normalizePhone(phone).let { p -> users.first { it["phone_number"] == p } }
    fun user(id: String?): Rec? = users[id]
    fun needUser(id: String): Rec = users[id]?.takeUnless { it.flag("is_system") } ?: fail(404, "Nutzer nicht gefunden")
    fun name(id: String?): String? = users[id]?.str("name")

    fun normalizePhone(phone: String): String = phone.filter { it.isDigit() || it == '+' }

    /** Creates an account; the fake number and the LID are drawn until unused. */
    fun createUser(name: String, password: String, phone: String?, extra: Map<String, Any?> = emptyMap()): Rec {
        var fake: String
        do fake = "1" + digits(8) while (users.first { it["fake_number"] == fake } != null)
        val makeAdmin = options.adminName != null && name == options.adminName && users.first { it.flag("is_admin") } == null
        val u = users.add(
            "fake_number" to fake, "lethe_id" to "LID" + token(4).uppercase(), "name" to name,
            "phone_number" to phone?.let { normalizePhone(it) }, "password_hash" to hash(password),
            "is_admin" to makeAdmin, "is_moderator" to makeAdmin, "is_creator" to false, "is_blocked" to false,
            "styx" to 0, "age_verified" to false, "is_18_verified" to false, "is_phone_verified" to false,
            "is_verified" to false, "p2p_internet_enabled" to false, "admin_added" to false,
            "show_online_status" to true, "show_read_receipts" to true, "status_visible" to true,
            "stealth_screenshots" to 0, "diamonds" to 0, "styx_received" to 0, "subscription_price" to 0,
        )
        u.putAll(extra)
        if (makeAdmin) log("Konto ${u["fake_number"]} ($name) ist Admin")
        return u
    }

    fun issueToken(userId: String, deviceId: String?): String {
        val t = token()
        tokens[t] = rec("user_id" to userId, "device_id" to deviceId, "created_at" to now())
        return t
    }

    fun revokeTokens(userId: String, except: String? = null) {
        tokens.entries.removeIf { it.value["user_id"] == userId && it.key != except }
    }

    fun userForToken(token: String?): Rec? = token?.let { tokens[it] }?.let { users[it["user_id"] as String] }

    /** Deletes an account and everything that only makes sense with it. */
    fun deleteUser(id: String) {
        users.remove(id)
        revokeTokens(id)
        knownDevices.removeIf { it["user_id"] == id }
        contacts.removeIf { it["owner_id"] == id || it["partner_id"] == id }
        blocks.removeIf { it["owner_id"] == id || it["blocked_id"] == id }
        groups.all().forEach { g -> g.map("members").remove(id) }
        groups.removeIf { it.map("members").isEmpty() }
        statuses.removeIf { it["user_id"] == id }
        nearby.remove(id)
        likes.removeIf { it["from_user_id"] == id || it["to_user_id"] == id }
        matches.removeIf { id in (it["users"] as List<*>) }
        families.removeIf { it["parent_id"] == id || it["child_id"] == id }
        content.removeIf { it["creator_id"] == id }
        subscriptions.removeIf { it["user_id"] == id || it["creator_id"] == id }
        userMusic.removeIf { it["user_id"] == id }
    }

    /** Empties every table (the whole state) and brings the built-in accounts back. */
    fun resetAll() {
        javaClass.declaredFields.forEach { f ->
            f.isAccessible = true
            when (val v = f.get(this)) { is Table -> v.clear(); is HashMap<*, *> -> v.clear() }
        }
        onlyIris = false
        diamondRate = 0.01
        panelPasswordHash = null
        seed(this)
    }

    // ── Codes (in place of SMS and e-mail) ─────────────────────────────────────────────────

    /** Draws a 6-digit code for [purpose] and [target], valid 10 minutes, and "sends" it to [to]. */
    fun sendCode(purpose: String, target: String, channel: String = "SMS", to: String = target): String {
        val code = digits(6)
        codes["$purpose:$target"] = rec("code" to code, "expires" to Instant.now().plusSeconds(600))
        if (options.printCodes) println("[$channel an $to] $purpose-Code: $code")
        log("$channel-Code für $purpose an $to gesendet")
        return code
    }

    /** True (and the code used up) if [code] is the valid code for [purpose] and [target]. */
    fun useCode(purpose: String, target: String, code: String?): Boolean {
        val c = codes["$purpose:$target"] ?: return false
        if ((c["expires"] as Instant).isBefore(Instant.now())) { codes.remove("$purpose:$target"); return false }
        if (code == null || c["code"] != code.trim()) return false
        codes.remove("$purpose:$target")
        return true
    }

    /** The code last sent for [purpose] and [target] (for in-process tests). */
    fun peekCode(purpose: String, target: String): String? = codes["$purpose:$target"]?.str("code")

    fun newResetToken(userId: String): String = token().also { resetTokens[it] = userId }

    // ── Styx ─────────────────────────────────────────────────────────────────────────────

    /** Takes [amount] Styx from [u]; 402 when the balance is too small. */
    fun charge(u: Rec, amount: Int, what: String) {
        if (amount < 0) fail(400, "Ungültiger Betrag")
        if (u.int("styx") < amount) fail(402, "Nicht genug Styx: $what kostet $amount Styx")
        u["styx"] = u.int("styx") - amount
        log("${u["fake_number"]}: -$amount Styx ($what)")
    }

    fun credit(u: Rec, key: String, amount: Int) {
        u[key] = u.int(key) + amount
    }

    // ── Relations ────────────────────────────────────────────────────────────────────────

    fun link(owner: String, partner: String): Rec? = contacts.first { it["owner_id"] == owner && it["partner_id"] == partner }
    fun isContact(a: String, b: String): Boolean = link(a, b)?.get("status") == "accepted"
    fun contactIds(id: String): List<String> =
        contacts.filter { it["owner_id"] == id && it["status"] == "accepted" }.map { it["partner_id"] as String }
    fun blocked(owner: String, other: String): Boolean = blocks.first { it["owner_id"] == owner && it["blocked_id"] == other } != null

    /** Whether [userId] may use what the child permission [key] guards; only an active child account can be refused. */
    fun childMay(userId: String, key: String): Boolean =
        families.first { it["child_id"] == userId && it["status"] == "active" }?.map("permissions")?.get(key) != false

    fun isMember(groupId: String, userId: String): Boolean = groups[groupId]?.map("members")?.containsKey(userId) == true
    fun memberIds(groupId: String): List<String> = groups[groupId]?.map("members")?.keys?.toList() ?: emptyList()

    // ── Views ─────────────────────────────────────────────────────────────────────────────

    fun meView(u: Rec): Rec = pick(
        u, "id", "fake_number", "name", "public_key", "is_admin", "is_moderator", "is_creator", "styx", "age_verified",
        "is_18_verified", "profile_image_url", "info", "links", "status_permitted", "is_phone_verified", "lethe_id",
        "instagram", "tiktok", "youtube", "is_verified", "p2p_internet_enabled", "admin_added",
    )

    fun publicView(u: Rec): Rec =
        pick(u, "id", "fake_number", "name", "public_key", "profile_image_url", "info", "links", "lethe_id", "is_verified")

    fun adminView(u: Rec): Rec = pick(
        u, "id", "fake_number", "name", "phone_number", "is_admin", "is_moderator", "is_creator", "is_blocked",
        "age_verified", "is_phone_verified", "is_verified", "info", "styx", "instagram", "tiktok", "youtube",
        "show_online_status", "show_read_receipts", "status_visible", "profile_image_url", "lethe_id", "created_at",
        "has_pre_release_access",
    ).also { it["is_online"] = u["id"] in online }

    // ── Media ─────────────────────────────────────────────────────────────────────────────

    /** Stores [bytes] under [folder] and answers its server-relative URL ("/media/…"). */
    fun store(folder: String, fileName: String, bytes: ByteArray, ownerId: String?, keepName: Boolean = false): String {
        val safeFolder = folder.filter { it.isLetterOrDigit() || it == '_' || it == '-' || it == '/' }.trim('/').ifEmpty { "misc" }
        val ext = fileName.substringAfterLast('.', "").filter { it.isLetterOrDigit() }.take(8).lowercase()
        val name = if (keepName) fileName.substringAfterLast('/').filter { it.isLetterOrDigit() || it in "._-" }.ifEmpty { newId() }
        else newId() + if (ext.isNotEmpty()) ".$ext" else ""
        val dir = mediaDir.resolve(safeFolder)
        Files.createDirectories(dir)
        Files.write(dir.resolve(name), bytes)
        val url = "/media/$safeFolder/$name"
        uploads.add("url" to url, "owner_id" to ownerId, "filename" to fileName, "file_size" to bytes.size.toLong())
        return url
    }

    fun store(folder: String, upload: Upload, ownerId: String?): String = store(folder, upload.fileName, upload.bytes, ownerId)

    fun uploadSize(url: String?): Long = uploads.first { it["url"] == url }?.get("file_size") as? Long ?: 0L

    // ── Dates ─────────────────────────────────────────────────────────────────────────────

    /** Age in whole years for a birth date "yyyy-MM-dd" or "dd.MM.yyyy"; null if unreadable. */
    fun ageOf(birthDate: String?): Int? {
        if (birthDate.isNullOrBlank()) return null
        val d = listOf(DateTimeFormatter.ISO_LOCAL_DATE, DateTimeFormatter.ofPattern("dd.MM.yyyy"))
            .firstNotNullOfOrNull { f -> runCatching { LocalDate.parse(birthDate.trim().take(10), f) }.getOrNull() } ?: return null
        return Period.between(d, LocalDate.now()).years.takeIf { it in 0..150 }
    }
}

fun Instant.iso(): String = toString()
fun parseInstant(s: Any?): Instant? = (s as? String)?.let { runCatching { Instant.parse(it) }.getOrNull() }
