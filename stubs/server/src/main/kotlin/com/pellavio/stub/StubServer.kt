// Stand-in for the app's backend server: a small in-memory server for the app's REST API (under
// /api/), its chat WebSocket (/ws/{userId}), the live chat of streams (/ws/live/{creatorId}), the
// uploaded media (/media/…), the Advent videos (/uploads/advent/…), the network info
// (/network-info) and upload speed test (/speedtest/upload) endpoints and a small GIF and music
// catalogue in the shape of the GIPHY and Audius APIs. Nothing is kept after it stops.
//
// Start: mvn -f stubs/server/pom.xml compile exec:java -Dexec.args="--port 8080 --admin NAME"
// and point the app's home server at http://127.0.0.1:8080/ .
package com.pellavio.stub

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.http.contentType
import io.ktor.http.withCharset
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.plugins.autohead.AutoHeadResponse
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.contentType
import io.ktor.server.request.httpMethod
import io.ktor.server.request.receiveChannel
import io.ktor.server.request.receiveMultipart
import io.ktor.server.request.receiveParameters
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondFile
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingNode
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.pingPeriod
import io.ktor.server.websocket.timeout
import io.ktor.server.websocket.webSocket
import io.ktor.utils.io.toByteArray
import io.ktor.websocket.CloseReason
import io.ktor.websocket.close
import java.nio.file.Files
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The server. [start] binds (port 0 picks a free one), [stop] ends it and deletes its media;
 * tests use [state] to read codes that a real server would send by SMS.
 */
class StubServer(val options: Options = Options()) {
    val state = State(options, Files.createTempDirectory("stub-server-media"))
    val hub = ChatHub(state)
    val router = Router().also { r ->
        authRoutes(r); chatRoutes(r); nearbyRoutes(r); creatorRoutes(r); adminRoutes(r, hub)
    }
    private val catalog = Catalog(state)
    private var server: EmbeddedServer<*, *>? = null

    /** The bound port (after [start]). */
    var port = 0
        private set

    val baseUrl: String get() = "http://${options.host}:$port/"

    fun start(): StubServer {
        seed(state)
        catalog.create()
        val s = embeddedServer(CIO, port = options.port, host = options.host) { module() }
        s.start(wait = false)
        server = s
        port = runBlocking { s.engine.resolvedConnectors().first().port }
        state.log("Server läuft: $baseUrl (API ${baseUrl}api/, ${router.size} Endpunkte, WebSocket ws://${options.host}:$port/ws/{userId})")
        return this
    }

    fun stop() {
        server?.stop(100, 1000)
        server = null
        state.mediaDir.toFile().deleteRecursively()
    }

    private fun Application.module() {
        // HEAD is answered as GET without the body (the app checks a track's stream so).
        install(AutoHeadResponse)
        install(WebSockets) {
            pingPeriod = 30.seconds
            timeout = 90.seconds
            maxFrameSize = 8L * 1024 * 1024
        }
        routing {
            route("/ws/{userId}") {
                // The token is checked before the upgrade, so a refused client sees 401/403.
                (this as RoutingNode).intercept(ApplicationCallPipeline.Plugins) {
                    val userId = call.parameters["userId"]
                    val token = call.request.queryParameters["token"] ?: bearer(call)
                    val u = synchronized(state) { state.userForToken(token) }
                    val refusal = when {
                        u == null || u["id"] != userId -> HttpStatusCode.Unauthorized
                        u.flag("is_blocked") -> HttpStatusCode.Forbidden
                        else -> null
                    }
                    if (refusal != null) {
                        call.respondText("""{"detail":"Token ungültig"}""", ContentType.Application.Json, refusal)
                        finish()
                    }
                }
                webSocket { hub.serve(call.parameters["userId"]!!, this) }
            }
            webSocket("/ws/live/{creatorId}") {
                val u = synchronized(state) { state.userForToken(call.request.queryParameters["token"]) }
                if (u == null) close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Token ungültig"))
                else hub.serveLive(call.parameters["creatorId"]!!, u["id"] as String, this)
            }
            webSocket("/iris/connect/{token}") { hub.iris.serve(call.parameters["token"]!!, this) }
            route("/api/{path...}") { handle { api(call) } }
            // The app's separate network-info service: the same answer as api/network/info.
            get("/network-info") { api(call, listOf("network", "info")) }
            // The app's upload speed test: the body is read to its end and counted.
            post("/speedtest/upload") { call.respondText("""{"bytes":${call.receiveChannel().toByteArray().size}}""", ContentType.Application.Json) }
            get("/media/{path...}") {
                val rel = call.parameters.getAll("path").orEmpty()
                val file = state.mediaDir.resolve(rel.joinToString("/")).normalize().toFile()
                if (!file.toPath().startsWith(state.mediaDir) || !file.isFile) {
                    call.respondText("""{"detail":"Datei nicht gefunden"}""", ContentType.Application.Json, HttpStatusCode.NotFound)
                } else {
                    call.response.headers.append("Content-Type", mimeOf(file.name))
                    call.respondFile(file)
                }
            }
            // The Advent videos of the four Sundays: one placeholder clip (a few seconds of one colour).
            get("/uploads/advent/{name}") {
                if (call.parameters["name"] !in (1..4).map { "advent_$it.mp4" }) call.respond(HttpStatusCode.NotFound)
                else call.respondBytes(javaClass.getResource("/advent.mp4")!!.readBytes(), ContentType.Video.MP4)
            }
            catalog.routes(this) { origin(call) }
            get("/") { call.respondText("Stub-Server läuft. API: ${origin(call)}/api/\n") }
        }
        // Scheduled messages go out when they are due.
        launch {
            while (true) {
                delay(1000)
                val due = synchronized(state) { sendDueScheduled(state) }
                if (due.isNotEmpty()) hub.push(due)
            }
        }
    }

    private fun origin(call: ApplicationCall): String = "http://" + (call.request.headers["Host"] ?: "${options.host}:$port")

    private fun bearer(call: ApplicationCall): String? =
        call.request.headers["Authorization"]?.trim()?.let { h -> if (h.startsWith("Bearer ", true)) h.substring(7).trim() else null }

    /** One REST call: read the body, run the matching handler under the state lock, answer. */
    private suspend fun api(call: ApplicationCall, path: List<String> = call.parameters.getAll("path").orEmpty().filter { it.isNotEmpty() }) {
        val method = call.request.httpMethod.value
        val body = JsonObject()
        val files = mutableListOf<Upload>()
        val type = call.request.contentType()
        val parsed = runCatching {
            when {
                type.match(ContentType.MultiPart.FormData) -> call.receiveMultipart(MAX_UPLOAD).forEachPart { part ->
                    when (part) {
                        is PartData.FormItem -> body.addProperty(part.name ?: "", part.value)
                        is PartData.FileItem -> files += Upload(
                            part.name ?: "file", part.originalFileName ?: "upload", part.contentType?.toString(), part.provider().toByteArray()
                        )
                        else -> {}
                    }
                    part.dispose()
                }
                type.match(ContentType.Application.FormUrlEncoded) ->
                    call.receiveParameters().entries().forEach { (k, v) -> body.addProperty(k, v.firstOrNull()) }
                else -> call.receiveText().takeIf { it.isNotBlank() }?.let { text ->
                    val e = JsonParser.parseString(text)
                    if (e.isJsonObject) e.asJsonObject.entrySet().forEach { body.add(it.key, it.value) } else body.add("items", e)
                }
            }
        }
        val query = call.request.queryParameters.entries().associate { it.key to (it.value.firstOrNull() ?: "") }
        val token = bearer(call)
        var ctx: Ctx? = null
        val (code, answer) = if (parsed.isFailure) {
            400 to mapOf("detail" to "Ungültiger Inhalt: ${parsed.exceptionOrNull()?.message}")
        } else synchronized(state) {
            try {
                val (route, params) = router.find(method, path) ?: fail(404, "Nicht gefunden: /api/${path.joinToString("/")}")
                val user = state.userForToken(token)
                when (route.access) {
                    Access.OPEN -> {}
                    Access.USER, Access.ADMIN -> {
                        if (user == null) fail(401, "Nicht angemeldet")
                        if (user.flag("is_blocked")) fail(403, "Konto gesperrt")
                        if (route.access == Access.ADMIN && !user.flag("is_admin")) fail(403, "Nur für Admins")
                    }
                }
                // A child account is refused what its parent's permissions withhold.
                childPermission(method, path, query)?.let { if (user != null && !state.childMay(user["id"] as String, it)) fail(403, "Für dein Kinderkonto nicht freigegeben") }
                user?.set("last_active", now())
                val c = Ctx(state, user, token, params, query, body, files, origin(call))
                ctx = c
                when (val r = route.handler(c)) {
                    null, Unit -> 204 to null
                    is Reply -> r.code to r.body
                    else -> 200 to r
                }
            } catch (e: HttpError) {
                e.code to mapOf("detail" to e.detail)
            } catch (e: Exception) {
                state.log("Fehler bei $method /api/${path.joinToString("/")}: $e")
                500 to mapOf("detail" to "Serverfehler: ${e.message}")
            }
        }
        ctx?.let { c ->
            hub.push(c.events)
            c.kicks.forEach { hub.closeAll(it) }
        }
        if (answer == null) call.respondBytes(ByteArray(0), null, HttpStatusCode.fromValue(code))
        else call.respondText(gson.toJson(answer), ContentType.Application.Json.withCharset(Charsets.UTF_8), HttpStatusCode.fromValue(code))
    }

    /** The child permission that guards a call: Sparks, nearby, sending media. */
    private fun childPermission(method: String, path: List<String>, query: Map<String, String>): String? = when {
        path.firstOrNull() == "sparks" || (path == listOf("vip", "feed") && (query["type"] == "spark" || "similar_to" in query)) -> "can_view_sparks"
        path.firstOrNull() == "nearby" -> "can_use_nearby"
        method == "POST" && path == listOf("media") -> "can_send_media"
        else -> null
    }

    companion object {
        const val MAX_UPLOAD = 512L * 1024 * 1024

        fun mimeOf(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
            "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"; "gif" -> "image/gif"; "webp" -> "image/webp"
            "mp4" -> "video/mp4"; "webm" -> "video/webm"; "m3u8" -> "application/vnd.apple.mpegurl"; "ts" -> "video/mp2t"
            "mp3" -> "audio/mpeg"; "m4a", "aac" -> "audio/mp4"; "ogg", "opus" -> "audio/ogg"; "wav" -> "audio/wav"
            "pdf" -> "application/pdf"; "txt", "log" -> "text/plain"; "json" -> "application/json"
            "stl" -> "model/stl"; "obj" -> "model/obj"; "glb" -> "model/gltf-binary"
            else -> "application/octet-stream"
        }
    }
}

/** Parses the start options: --port N, --host H, --admin NAME, --app-version V. */
fun parseOptions(args: Array<String>): Options {
    var o = Options()
    var i = 0
    fun value(): String = args.getOrNull(++i) ?: error("Wert fehlt nach ${args[i - 1]}")
    while (i < args.size) {
        when (val a = args[i]) {
            "--port" -> o = o.copy(port = value().toInt())
            "--host" -> o = o.copy(host = value())
            "--admin" -> o = o.copy(adminName = value())
            "--app-version" -> o = o.copy(appVersion = value())
            "--help", "-h" -> {
                println("Optionen: --port N (8080) --host H (127.0.0.1) --admin NAME --app-version V")
                kotlin.system.exitProcess(0)
            }
            else -> error("Unbekannte Option: $a")
        }
        i++
    }
    return o
}

fun main(args: Array<String>) {
    val server = StubServer(parseOptions(args)).start()
    println("Basis-URL: ${server.baseUrl}")
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    Thread.currentThread().join()
}
