/*
 * Checks Spark's colour filters, crop and trim arithmetic, and failure handling. Each filter's
 * matrix is applied to one sample colour, and the results must differ per filter and lean the
 * expected way. Crop fractions are converted to normalized device coordinates, and the output
 * length follows from the trim bounds. A missing input file must give an error result from both
 * the transcoder and the processing task, with no leftover HLS cache directory.
 */
package com.pellavio.app.media

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.pellavio.app.data.local.SparkFilterId
import com.pellavio.app.data.local.SparkProcessingTask
import com.pellavio.app.data.local.SparkTranscoder
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SparkMediaTest {
    /**
     * Robolectric's application context supplies the cache directory used below.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** Applies the column-major 4×4 matrix to (r, g, b, 1). */
    private fun apply(m: FloatArray, r: Float, g: Float, b: Float) =
        FloatArray(3) { row -> m[row] * r + m[4 + row] * g + m[8 + row] * b + m[12 + row] }

    @Test
    fun filtersMapToDistinctColourMatrices() {
        // NONE has no matrix; `drop(1)` skips the first entry and applies each remaining matrix to
        // (0.6, 0.4, 0.2).
        assertNull(SparkFilterId.NONE.rgbMatrix)
        val outputs = SparkFilterId.entries.drop(1).associateWith { apply(it.rgbMatrix!!, 0.6f, 0.4f, 0.2f).toList() }
        // Every filter must give a different output colour.
        assertEquals(outputs.size, outputs.values.toSet().size)
        val mono = outputs.getValue(SparkFilterId.MONO)
        // MONO must give three equal channels.
        assertEquals(mono[0], mono[1], 1e-5f); assertEquals(mono[1], mono[2], 1e-5f)
        val warm = outputs.getValue(SparkFilterId.WARM)
        val cool = outputs.getValue(SparkFilterId.COOL)
        // WARM raises red above 0.6 and lowers blue below 0.2; COOL does the opposite.
        assertTrue(warm[0] > 0.6f && warm[2] < 0.2f && cool[0] < 0.6f && cool[2] > 0.2f)
    }

    @Test
    fun cropWindowAndTrimLengthRules() {
        // Window left 25 %, top 10 %, half wide, 80 % high → NDC left, right, bottom, top (y up).
        assertArrayEquals(floatArrayOf(-0.5f, 0.5f, -0.8f, 0.8f), SparkProcessingTask.cropNdc(floatArrayOf(0.25f, 0.1f, 0.5f, 0.8f)), 1e-5f)
        // A window with zero width gives null.
        assertNull(SparkProcessingTask.cropNdc(floatArrayOf(0.5f, 0.5f, 0f, 0.2f)))
        // An array with only three values gives null.
        assertNull(SparkProcessingTask.cropNdc(floatArrayOf(0f, 0f, 1f)))
        // A trim end of 0 runs to the clip's end: 10_000 - 2_000 = 8_000.
        assertEquals(8_000L, SparkProcessingTask.outputDurationMs(10_000, 2_000, 0))
        // With an end set, the length is end minus start: 6_000 - 2_000 = 4_000.
        assertEquals(4_000L, SparkProcessingTask.outputDurationMs(10_000, 2_000, 6_000))
        assertEquals(0L, SparkProcessingTask.outputDurationMs(0, 0, 0))
    }

    @Test
    fun unreadableInputEndsInErrorWithoutLeftovers() = runBlocking {
        // This file is never created, so every read of it fails.
        val missing = File(context.cacheDir, "fehlt.mp4")
        val transcoded = SparkTranscoder.transcode(context, Uri.fromFile(missing)) { }
        assertTrue(transcoded is SparkTranscoder.TranscodeResult.Error)
        // A failed transcode must leave no "spark_hls_" entry in the cache.
        assertTrue(context.cacheDir.listFiles().orEmpty().none { it.name.startsWith("spark_hls_") })

        val processed = SparkProcessingTask.process(
            context = context, ffmpegProvider = object : FfmpegProvider {}, inputPath = missing.absolutePath,
            musicSourceUrl = null, isOriginalMuted = false, selectedFilter = SparkFilterId.MONO, musicVolume = 1f,
            originalVolume = 1f, actualDuration = 5_000, isImage = false, imageDurationSec = 0, trimStartMs = 0,
            trimEndMs = 0, musicOffsetSec = 0f, cropFractions = null,
        ) { }
        // Processing must report the message for an unreadable media file.
        assertEquals("Mediendatei konnte nicht gelesen werden.", (processed as SparkProcessingTask.ProcessResult.Error).message)
    }
}
