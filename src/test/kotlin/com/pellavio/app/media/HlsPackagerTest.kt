/*
 * Tests HLS packaging of a fragmented MP4. One test pins the exact playlist text built from
 * segment durations. The other muxes an AAC track, packs it, then reads each segment back through
 * media3's fragmented-MP4 extractor, with the init segment prepended. Each segment must decode on
 * its own, start at the sum of the earlier durations, and carry the next run of frames. The helper
 * `extract` turns one init-plus-segment byte stream into (time, first byte) pairs, and the second
 * test compares those pairs with the frames it wrote.
 */
package com.pellavio.app.media

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.mp4.FragmentedMp4Extractor
import androidx.media3.muxer.BufferInfo
import androidx.media3.muxer.FragmentedMp4Muxer
import com.pellavio.app.data.local.HlsPackager
import java.io.File
import java.nio.ByteBuffer
import kotlin.io.path.createTempDirectory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HlsPackagerTest {
    @Test
    fun playlistListsSegmentsBehindInitMapWithCeiledTargetDuration() {
        // The longest duration, 2.0005, is ceiled to a target duration of 3. Each EXTINF is
        // printed with three decimals, so 2.0005 appears as 2.001. The init map comes before the
        // first segment, and the text ends with ENDLIST and a trailing newline.
        assertEquals(
            """
            #EXTM3U
            #EXT-X-VERSION:7
            #EXT-X-TARGETDURATION:3
            #EXT-X-MEDIA-SEQUENCE:0
            #EXT-X-PLAYLIST-TYPE:VOD
            #EXT-X-INDEPENDENT-SEGMENTS
            #EXT-X-MAP:URI="init.mp4"
            #EXTINF:2.000,
            seg_000.mp4
            #EXTINF:2.001,
            seg_001.mp4
            #EXT-X-ENDLIST

            """.trimIndent(),
            HlsPackager.playlist(listOf(2.0, 2.0005)),
        )
    }

    /** Sample times (µs) and the first byte of each sample, as media3's fMP4 extractor reads [bytes]. */
    private fun extract(bytes: ByteArray): List<Pair<Long, Byte>> {
        // Samples are kept in the order the extractor commits them.
        val samples = mutableListOf<Pair<Long, Byte>>()
        // Every sample byte received so far is appended here, so a committed sample can be found
        // by counting back from the end.
        var written = ByteArray(0)
        val track = object : TrackOutput {
            override fun format(format: Format) = Unit
            override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int): Int {
                val b = ByteArray(length)
                // A read can return fewer bytes than asked, or a negative end-of-input result, so
                // only the count actually read is appended.
                return input.read(b, 0, length).also { if (it > 0) written += b.copyOf(it) }
            }
            override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) {
                written += ByteArray(length).also { data.readBytes(it, 0, length) }
            }
            override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) {
                // `sampleMetadata` comes after the sample's data, and `offset` counts bytes
                // written after the sample's end. The sample therefore starts at `size + offset`
                // bytes before the end. For example, 100 bytes written, size 12 and offset 0 gives
                // index 88.
                samples += timeUs to written[written.size - size - offset]
            }
        }
        // Every track the extractor reports is routed to the single recording `track`, and the
        // seek map is ignored.
        val extractor = FragmentedMp4Extractor()
        extractor.init(object : ExtractorOutput {
            override fun track(id: Int, type: Int) = track
            override fun endTracks() = Unit
            override fun seekMap(seekMap: SeekMap) = Unit
        })
        // The data source has to be opened before `DefaultExtractorInput` can read from it.
        val source = ByteArrayDataSource(bytes).apply { open(DataSpec(Uri.EMPTY)) }
        val input = DefaultExtractorInput(source, 0, bytes.size.toLong())
        // Extraction keeps reading only while the extractor answers RESULT_CONTINUE.
        while (extractor.read(input, PositionHolder()) == Extractor.RESULT_CONTINUE) Unit
        return samples
    }

    @Test
    fun eachSegmentPlaysAloneBehindTheInitSegmentAtItsTimelinePosition() {
        val dir = createTempDirectory("hls").toFile()
        val source = File(dir, "in.fmp4")
        val out = File(dir, "out").apply { mkdirs() }
        // 3 s of AAC frames (1024 samples at 48 kHz) in 1 s fragments; each frame's bytes hold its index.
        val frameUs = 1024 * 1_000_000L / 48_000
        val frames = 141
        source.outputStream().use { os ->
            val muxer = FragmentedMp4Muxer.Builder(os).setFragmentDurationMs(1000).build()
            val track = muxer.addTrack(
                Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC).setSampleRate(48_000).setChannelCount(2)
                    .setInitializationData(listOf(byteArrayOf(0x11, 0x90.toByte()))).build()
            )
            for (i in 0 until frames) {
                // Every frame is 12 bytes, all equal to its index as a byte, and every frame is a
                // key frame.
                muxer.writeSampleData(track, ByteBuffer.wrap(ByteArray(12) { i.toByte() }), BufferInfo(i * frameUs, 12, C.BUFFER_FLAG_KEY_FRAME))
            }
            muxer.close()
        }

        val durations = HlsPackager.pack(source, out)
        // The packager is expected to emit one segment per 1 s muxer fragment.
        assertEquals(3, durations.size)
        // The playlist written to disk must match the text `playlist` builds from the returned
        // durations.
        assertEquals(HlsPackager.playlist(durations), File(out, HlsPackager.PLAYLIST_NAME).readText())
        val init = File(out, HlsPackager.INIT_NAME).readBytes()
        var next = 0
        var startSeconds = 0.0
        durations.forEachIndexed { i, seconds ->
            val samples = extract(init + File(out, HlsPackager.segmentName(i)).readBytes())
            assertTrue(samples.isNotEmpty())
            // Decode time carries on from the earlier segments; the data offsets hit this file's frames.
            assertEquals(startSeconds, samples.first().first / 1e6, 1e-3)
            // The first bytes must be the consecutive frame indices that continue from the
            // previous segment, so no frame is dropped or repeated at a segment boundary.
            assertEquals(samples.indices.map { (next + it).toByte() }, samples.map { it.second })
            // The reported segment duration must equal its sample count times the frame length.
            assertEquals(seconds, samples.size * frameUs / 1e6, 1e-3)
            next += samples.size
            startSeconds += seconds
        }
        // Together, the segments hold exactly the frames that were written.
        assertEquals(frames, next)
        dir.deleteRecursively()
    }
}
