// Stand-in for the app's backend server, here for the outside catalogues the app calls: a handful
// of GIFs, stickers and emojis in the shape of the GIPHY API (v1/gifs/…, v1/stickers/…, v2/emoji)
// and a few tracks in the shape of the Audius API (v1/tracks/…). The server draws the pictures and
// synthesises the tones itself at start and serves them under /media/catalog/.
package com.pellavio.stub

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondFile
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin

/**
 * Answers GIPHY-style and Audius-style requests from two fixed in-memory lists, and create must
 * run first so that the files the returned URLs point to exist in the media folder's catalog
 * directory. The real services search large catalogues of real media. Here every search keeps only
 * those entries whose text contains each query word, and every picture and tone is generated
 * locally.
 */
class Catalog(private val state: State) {
    private class Gif(val id: String, val title: String, val kind: String, val color: Color, val shape: Int)
    private class Track(
        val id: String, val title: String, val genre: String, val artist: String, val handle: String,
        val seconds: Int, val hz: Double, val color: Color,
    ) { var plays = 0 }

    private val gifs = listOf(
        Gif("g-happy", "happy dance party", "gif", Color(0xF4B400), 0),
        Gif("g-love", "love heart", "gif", Color(0xDB4437), 1),
        Gif("g-hello", "hello wave hi", "gif", Color(0x4285F4), 2),
        Gif("g-sad", "sad rain", "gif", Color(0x607D8B), 3),
        Gif("g-fire", "fire hot", "gif", Color(0xFF5722), 4),
        Gif("g-ok", "ok thumbs up yes", "gif", Color(0x0F9D58), 5),
        Gif("s-star", "star sparkle", "sticker", Color(0xFFEB3B), 6),
        Gif("s-cat", "cat happy", "sticker", Color(0x9C27B0), 0),
        Gif("s-heart", "heart love", "sticker", Color(0xE91E63), 1),
        Gif("e-smile", "smile happy", "emoji", Color(0xFFC107), 0),
        Gif("e-laugh", "laugh lol", "emoji", Color(0xFF9800), 2),
        Gif("e-cry", "cry sad", "emoji", Color(0x03A9F4), 3),
        Gif("e-party", "party celebrate", "emoji", Color(0x8BC34A), 6),
    )

    private val tracks = listOf(
        Track("t-dawn", "Morgendämmerung", "Ambient", "Nora Lind", "noralind", 6, 220.0, Color(0x3F51B5)),
        Track("t-pulse", "Pulse Drive", "Electronic", "Kilo Beats", "kilobeats", 5, 330.0, Color(0xE91E63)),
        Track("t-river", "Fluss am Abend", "Acoustic", "Jonas Feld", "jonasfeld", 7, 262.0, Color(0x009688)),
        Track("t-neon", "Neon Nights", "Electronic", "Kilo Beats", "kilobeats", 5, 392.0, Color(0x9C27B0)),
        Track("t-lofi", "Lofi Regen", "Lo-Fi", "Mara Sol", "marasol", 8, 196.0, Color(0x795548)),
        Track("t-summit", "Summit", "Rock", "Die Höhen", "diehoehen", 6, 294.0, Color(0xFF5722)),
    )

    /** Draws the pictures and writes the tones into the media folder. */
    fun create() {
        System.setProperty("java.awt.headless", "true")
        for (g in gifs) {
            val format = if (g.kind == "gif") "gif" else "png"
            state.store("catalog", "${g.id}.$format", image(240, g.color, g.shape, format), null, keepName = true)
            state.store("catalog", "${g.id}-200.$format", image(200, g.color, g.shape, format), null, keepName = true)
        }
        for (t in tracks) {
            state.store("catalog", "${t.id}.wav", tone(t.hz, t.seconds), null, keepName = true)
            for (size in listOf(150, 480, 1000)) {
                state.store("catalog", "${t.id}-$size.png", image(size, t.color, 6, "png"), null, keepName = true)
            }
        }
    }

    fun routes(r: Route, origin: suspend io.ktor.server.routing.RoutingContext.() -> String) {
        suspend fun io.ktor.server.routing.RoutingContext.giphy(kind: String, search: Boolean) {
            if (call.request.queryParameters["api_key"] != state.giphyKey) {
                return call.json(mapOf("message" to "Invalid authentication credentials"), HttpStatusCode.Unauthorized)
            }
            val q = if (search) call.request.queryParameters["q"].orEmpty() else ""
            val wanted = if (kind == "sticker" && call.request.queryParameters["type"] == "emoji") "emoji" else kind
            val limit = call.request.queryParameters["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 30
            val base = origin()
            // The GIPHY API accepts an offset and returns pagination and meta objects along with
            // many renditions per result. This ignores any offset, and each hit carries only its
            // id, its title and the fixed_width and original images.
            val hits = gifs.filter { it.kind == wanted && matches(it.title, q) }.take(limit).map { g ->
                val ext = if (g.kind == "gif") "gif" else "png"
                mapOf(
                    "id" to g.id, "title" to g.title,
                    "images" to mapOf(
                        "fixed_width" to mapOf("url" to "$base/media/catalog/${g.id}-200.$ext", "width" to "200", "height" to "200"),
                        "original" to mapOf("url" to "$base/media/catalog/${g.id}.$ext", "width" to "240", "height" to "240"),
                    ),
                )
            }
            call.json(mapOf("data" to hits))
        }
        r.get("/v1/gifs/trending") { giphy("gif", false) }
        r.get("/v1/gifs/search") { giphy("gif", true) }
        r.get("/v1/stickers/trending") { giphy("sticker", false) }
        r.get("/v1/stickers/search") { giphy("sticker", true) }
        r.get("/v2/emoji") { giphy("emoji", false) }

        r.get("/v1/tracks/search") {
            val q = call.request.queryParameters["query"].orEmpty()
            val limit = call.request.queryParameters["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 30
            val base = origin()
            call.json(mapOf("data" to tracks.filter { matches("${it.title} ${it.artist} ${it.genre}", q) }.take(limit).map { view(it, base) }))
        }
        r.get("/v1/tracks/trending") {
            val limit = call.request.queryParameters["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 30
            val base = origin()
            // Audius ranks trending tracks by its own trending score. This stub orders them by the
            // plays counted in memory from this server's stream requests, so the order starts as
            // the list order (the sort is stable) and resets on restart.
            call.json(mapOf("data" to tracks.sortedByDescending { it.plays }.take(limit).map { view(it, base) }))
        }
        r.get("/v1/tracks/{id}") {
            val t = tracks.firstOrNull { it.id == call.parameters["id"] }
                ?: return@get call.json(mapOf("message" to "Track not found"), HttpStatusCode.NotFound)
            call.json(mapOf("data" to view(t, origin())))
        }
        r.get("/v1/tracks/{id}/stream") {
            val t = tracks.firstOrNull { it.id == call.parameters["id"] }
                ?: return@get call.json(mapOf("message" to "Track not found"), HttpStatusCode.NotFound)
            synchronized(this@Catalog) { t.plays++ }
            call.response.headers.append("Content-Type", "audio/wav")
            call.respondFile(state.mediaDir.resolve("catalog/${t.id}.wav").toFile())
        }
    }

    private fun view(t: Track, base: String) = mapOf(
        "id" to t.id, "title" to t.title, "duration" to t.seconds, "genre" to t.genre,
        "user" to mapOf("id" to t.handle, "name" to t.artist, "handle" to t.handle),
        "artwork" to mapOf(
            "150x150" to "$base/media/catalog/${t.id}-150.png",
            "480x480" to "$base/media/catalog/${t.id}-480.png",
            "1000x1000" to "$base/media/catalog/${t.id}-1000.png",
        ),
        "stream_url" to "$base/v1/tracks/${t.id}/stream",
    )

    /** Every word of [query] occurs in [text] (an empty query matches everything). */
    private fun matches(text: String, query: String): Boolean =
        query.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }.all { it in text.lowercase() }

    private suspend fun ApplicationCall.json(body: Any, status: HttpStatusCode = HttpStatusCode.OK) =
        respondText(gson.toJson(body), ContentType.Application.Json, status)

    private fun image(size: Int, color: Color, shape: Int, format: String): ByteArray {
        val img = BufferedImage(size, size, if (format == "png") BufferedImage.TYPE_INT_ARGB else BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.color = if (format == "png") Color(0, 0, 0, 0) else Color.WHITE
        g.fillRect(0, 0, size, size)
        g.color = color
        val m = size / 8
        val s = size - 2 * m
        when (shape) {
            0 -> g.fillOval(m, m, s, s)
            1 -> { g.fillOval(m, m, s / 2 + m, s / 2 + m); g.fillOval(size / 2 - m, m, s / 2 + m, s / 2 + m); g.fillPolygon(intArrayOf(m + size / 40, size - m - size / 40, size / 2), intArrayOf(size / 2 + size / 20, size / 2 + size / 20, size - m), 3) }
            2 -> g.fillRoundRect(m, m, s, s, size / 4, size / 4)
            3 -> { g.fillOval(m, m, s, s); g.color = Color.WHITE; g.fillOval(size / 3, size / 3, size / 10, size / 10); g.fillOval(2 * size / 3 - size / 10, size / 3, size / 10, size / 10) }
            4 -> g.fillPolygon(intArrayOf(size / 2, size - m, m), intArrayOf(m, size - m, size - m), 3)
            5 -> { g.fillRect(m, size / 2 - m / 2, s, m); g.fillRect(size / 2 - m / 2, m, m, s) }
            else -> {
                val xs = IntArray(10); val ys = IntArray(10)
                for (k in 0 until 10) {
                    val r = if (k % 2 == 0) s / 2.0 else s / 5.0
                    val a = -PI / 2 + k * PI / 5
                    xs[k] = (size / 2 + r * kotlin.math.cos(a)).toInt(); ys[k] = (size / 2 + r * sin(a)).toInt()
                }
                g.fillPolygon(xs, ys, 10)
            }
        }
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, format, it) }.toByteArray()
    }

    /** A mono 8 kHz, 16-bit WAV file with a fading sine tone. */
    private fun tone(hz: Double, seconds: Int): ByteArray {
        val rate = 8000
        val n = rate * seconds
        val buf = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
        buf.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVE".toByteArray())
        buf.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        buf.put("data".toByteArray()).putInt(n * 2)
        for (k in 0 until n) {
            val env = 1.0 - k.toDouble() / n
            buf.putShort((sin(2 * PI * hz * k / rate) * 9000 * env).toInt().toShort())
        }
        return buf.array()
    }
}

/** Duration in whole seconds of a PCM WAV file, or 0 for other formats. */
fun wavSeconds(bytes: ByteArray): Int {
    if (bytes.size < 44 || String(bytes, 0, 4) != "RIFF" || String(bytes, 8, 4) != "WAVE") return 0
    val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    val byteRate = b.getInt(28)
    return if (byteRate > 0) ((bytes.size - 44) / byteRate) else 0
}
