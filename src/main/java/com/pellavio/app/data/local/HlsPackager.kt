package com.pellavio.app.data.local

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.util.Locale
import kotlin.math.ceil

/**
 * Packs one fragmented MP4, as media3's fragmented muxer writes it (ftyp + moov, then a moof +
 * mdat pair per fragment, each fragment starting at a video key frame), into an HLS media
 * playlist with fMP4 segments: [INIT_NAME] holds ftyp + moov, every fragment becomes its own
 * segment file, and [PLAYLIST_NAME] lists them behind an #EXT-X-MAP.
 *
 * The muxer addresses sample data by absolute file offsets (tfhd base_data_offset) and writes no
 * decode times, so each moof is rewritten: the base offset becomes relative to the segment file
 * and a tfdt box with the track's running decode time is added, which lets a player start or
 * seek at any segment.
 */
internal object HlsPackager {
    const val PLAYLIST_NAME = "playlist.m3u8"
    const val INIT_NAME = "init.mp4"
    private const val TFDT_SIZE = 20

    fun segmentName(index: Int): String = String.format(Locale.ROOT, "seg_%03d.mp4", index)

    /** VOD playlist for segments of the given lengths in seconds, named by [segmentName]. */
    fun playlist(segmentSeconds: List<Double>): String = buildString {
        append("#EXTM3U\n#EXT-X-VERSION:7\n")
        // Each EXTINF rounded must not exceed the target duration; ceil always satisfies that.
        append("#EXT-X-TARGETDURATION:").append(ceil(segmentSeconds.maxOrNull() ?: 1.0).toInt().coerceAtLeast(1)).append('\n')
        append("#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-INDEPENDENT-SEGMENTS\n")
        append("#EXT-X-MAP:URI=\"").append(INIT_NAME).append("\"\n")
        segmentSeconds.forEachIndexed { i, s ->
            append(String.format(Locale.ROOT, "#EXTINF:%.3f,\n", s)).append(segmentName(i)).append('\n')
        }
        append("#EXT-X-ENDLIST\n")
    }

    /**
     * Splits [fmp4] into init segment, media segments and playlist in [outDir]; returns the
     * segment lengths in seconds. Throws IOException when the file holds no moov or no fragment.
     */
    fun pack(fmp4: File, outDir: File): List<Double> {
        val durations = mutableListOf<Double>()
        RandomAccessFile(fmp4, "r").use { raf ->
            val init = File(outDir, INIT_NAME).outputStream()
            var tracks: Map<Int, Track>? = null
            val decodeTimes = mutableMapOf<Int, Long>()
            var pendingMoof: ByteArray? = null
            var pendingMoofStart = 0L
            var pos = 0L
            try {
                while (pos + 8 <= raf.length()) {
                    raf.seek(pos)
                    var size = raf.readInt().toLong() and 0xffffffffL
                    val type = ByteArray(4).also { raf.readFully(it) }.toString(Charsets.US_ASCII)
                    if (size == 1L) size = raf.readLong() else if (size == 0L) size = raf.length() - pos
                    if (size < 8 || pos + size > raf.length()) throw IOException("Defekte Box $type bei $pos")
                    when (type) {
                        "ftyp", "moov" -> {
                            val bytes = read(raf, pos, size)
                            init.write(bytes)
                            if (type == "moov") tracks = parseMoov(ByteBuffer.wrap(bytes))
                        }
                        "moof" -> { pendingMoof = read(raf, pos, size); pendingMoofStart = pos }
                        "mdat" -> {
                            val moof = pendingMoof ?: throw IOException("mdat ohne moof bei $pos")
                            val (newMoof, seconds) = rewriteMoof(moof, pendingMoofStart, tracks ?: throw IOException("moov fehlt"), decodeTimes)
                            File(outDir, segmentName(durations.size)).outputStream().use { out ->
                                out.write(newMoof)
                                var copied = 0L
                                while (copied < size) copied += raf.channel.transferTo(pos + copied, size - copied, out.channel)
                            }
                            durations += seconds
                            pendingMoof = null
                        }
                    }
                    pos += size
                }
            } finally {
                init.close()
            }
            if (tracks == null || durations.isEmpty()) throw IOException("Keine HLS-Segmente im Transcode")
        }
        File(outDir, PLAYLIST_NAME).writeText(playlist(durations))
        return durations
    }

    private class Track(val timescale: Long, val isVideo: Boolean, var defaultDuration: Long = 0)

    private class Box(val type: String, val start: Int, val payload: Int, val end: Int) {
        val size get() = end - start
    }

    private fun read(raf: RandomAccessFile, pos: Long, size: Long): ByteArray {
        if (size > Int.MAX_VALUE) throw IOException("Box zu groß")
        return ByteArray(size.toInt()).also { raf.seek(pos); raf.readFully(it) }
    }

    private fun boxes(b: ByteBuffer, from: Int, to: Int): List<Box> {
        val out = mutableListOf<Box>()
        var p = from
        while (p + 8 <= to) {
            val size = b.getInt(p)
            if (size < 8 || p + size > to) throw IOException("Defekte Box bei $p")
            val type = String(ByteArray(4) { b.get(p + 4 + it) }, Charsets.US_ASCII)
            out += Box(type, p, p + 8, p + size)
            p += size
        }
        return out
    }

    private fun List<Box>.find(type: String) = firstOrNull { it.type == type }

    /** Track id → timescale, handler and trex default duration. */
    private fun parseMoov(b: ByteBuffer): Map<Int, Track> {
        val tracks = mutableMapOf<Int, Track>()
        val moov = boxes(b, 8, b.limit())
        for (trak in moov.filter { it.type == "trak" }) {
            val kids = boxes(b, trak.payload, trak.end)
            val tkhd = kids.find("tkhd") ?: continue
            val id = b.getInt(tkhd.payload + if (b.get(tkhd.payload).toInt() == 1) 20 else 12)
            val mdiaBox = kids.find("mdia") ?: continue
            val mdia = boxes(b, mdiaBox.payload, mdiaBox.end)
            val mdhd = mdia.find("mdhd") ?: continue
            val timescale = b.getInt(mdhd.payload + if (b.get(mdhd.payload).toInt() == 1) 20 else 12).toLong() and 0xffffffffL
            val handler = mdia.find("hdlr")?.let { h -> String(ByteArray(4) { b.get(h.payload + 8 + it) }, Charsets.US_ASCII) }
            tracks[id] = Track(timescale, handler == "vide")
        }
        moov.find("mvex")?.let { mvex ->
            for (trex in boxes(b, mvex.payload, mvex.end).filter { it.type == "trex" }) {
                tracks[b.getInt(trex.payload + 4)]?.defaultDuration = b.getInt(trex.payload + 12).toLong() and 0xffffffffL
            }
        }
        return tracks
    }

    /**
     * Rewrites one moof for a segment file that starts with it; returns the new box and the
     * segment length (of the video track, else of the first track) in seconds.
     */
    private fun rewriteMoof(moof: ByteArray, moofStart: Long, tracks: Map<Int, Track>, decodeTimes: MutableMap<Int, Long>): Pair<ByteArray, Double> {
        val b = ByteBuffer.wrap(moof)
        val children = boxes(b, 8, moof.size)
        val trafKids = children.filter { it.type == "traf" }.associateWith { boxes(b, it.payload, it.end) }
        val growth = trafKids.values.count { it.find("tfdt") == null } * TFDT_SIZE
        val out = ByteBuffer.allocate(moof.size + growth)
        out.putInt(moof.size + growth).put(moof, 4, 4)
        var seconds: Double? = null
        for (c in children) {
            val kids = trafKids[c]
            if (kids == null) { out.put(moof, c.start, c.size); continue }
            val tfhd = kids.find("tfhd") ?: throw IOException("traf ohne tfhd")
            val tfhdFlags = b.getInt(tfhd.payload) and 0xffffff
            val trackId = b.getInt(tfhd.payload + 4)
            val track = tracks[trackId] ?: throw IOException("Unbekannte Spur $trackId")
            var o = tfhd.payload + 8 + (if (tfhdFlags and 1 != 0) 8 else 0) + (if (tfhdFlags and 2 != 0) 4 else 0)
            val defaultDuration = if (tfhdFlags and 8 != 0) b.getInt(o).toLong() and 0xffffffffL else track.defaultDuration
            val hasTfdt = kids.find("tfdt") != null
            val startTime = decodeTimes[trackId] ?: 0L
            var duration = 0L
            out.putInt(c.size + if (hasTfdt) 0 else TFDT_SIZE).put(moof, c.start + 4, 4)
            for (k in kids) {
                val at = out.position()
                out.put(moof, k.start, k.size)
                when (k.type) {
                    "tfhd" -> {
                        // Absolute base offset → offset inside the segment file, past the grown moof.
                        if (tfhdFlags and 1 != 0) out.putLong(at + 16, b.getLong(k.payload + 8) - moofStart + growth)
                        if (!hasTfdt) out.putInt(TFDT_SIZE).put("tfdt".toByteArray(Charsets.US_ASCII)).putInt(0x01000000).putLong(startTime)
                    }
                    "trun" -> {
                        val flags = b.getInt(k.payload) and 0xffffff
                        val count = b.getInt(k.payload + 4)
                        // Offsets relative to the moof itself move with the inserted bytes.
                        if (flags and 1 != 0 && tfhdFlags and 1 == 0) out.putInt(at + 16, b.getInt(k.payload + 8) + growth)
                        o = k.payload + 8 + (if (flags and 1 != 0) 4 else 0) + (if (flags and 4 != 0) 4 else 0)
                        val stride = listOf(0x100, 0x200, 0x400, 0x800).count { flags and it != 0 } * 4
                        duration += if (flags and 0x100 != 0) {
                            (0 until count).sumOf { b.getInt(o + it * stride).toLong() and 0xffffffffL }
                        } else {
                            defaultDuration * count
                        }
                    }
                }
            }
            decodeTimes[trackId] = startTime + duration
            val s = duration.toDouble() / track.timescale.coerceAtLeast(1)
            if (track.isVideo || seconds == null) seconds = s
        }
        return out.array() to (seconds ?: 0.0)
    }
}
