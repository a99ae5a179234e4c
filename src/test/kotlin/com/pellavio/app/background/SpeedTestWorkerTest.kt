/*
 * Runs SpeedTestWorker directly through TestListenableWorkerBuilder with its upload URL on a
 * MockWebServer, then checks what SpeedTestHelper reports. A failed upload gives retry and stores
 * no speed, and a successful one stores a positive speed and a timestamp. mbitPerSecond turns
 * bytes and seconds into Mbit/s.
 */
package com.pellavio.app.background

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.pellavio.app.SpeedTestHelper
import com.pellavio.app.SpeedTestWorker
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SpeedTestWorkerTest {
    private val server = MockWebServer()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() = server.shutdown()

    /**
     * Each call builds a new worker and runs doWork on the test thread, without WorkManager
     * scheduling.
     */
    private fun run() = runBlocking {
        TestListenableWorkerBuilder<SpeedTestWorker>(context)
            .setInputData(workDataOf(SpeedTestWorker.KEY_UPLOAD_URL to server.url("/speedtest/upload").toString()))
            .build()
            .doWork()
    }

    @Test
    fun storesTheMeasuredUploadSpeedOnlyAfterASuccessfulUpload() = runBlocking {
        server.enqueue(MockResponse().setResponseCode(503))
        assertEquals(ListenableWorker.Result.retry(), run())
        // -1 after the failed run shows that no speed was stored.
        assertEquals(-1f, SpeedTestHelper.getLastUploadSpeedMbps(context))

        server.enqueue(MockResponse().setResponseCode(200))
        assertEquals(ListenableWorker.Result.success(), run())
        // The first recorded request is the 503 one from the first run; the second is this run's
        // upload.
        server.takeRequest()
        // The upload body is exactly TEST_BYTES long.
        assertEquals(SpeedTestWorker.TEST_BYTES.toLong(), server.takeRequest().bodySize)
        assertTrue(SpeedTestHelper.getLastUploadSpeedMbps(context) > 0f)
        assertTrue(SpeedTestHelper.getLastTestTimestamp(context) > 0L)
        // 1 MB in one second is 8 Mbit/s.
        assertEquals(8f, SpeedTestWorker.mbitPerSecond(1_000_000, 1.0))
    }

    @Test
    fun aSlowUploadRecordsItsLowValue() = runBlocking {
        // 40 KB a second (about 300 kbit/s): the 512 KB take some 13 s, past OkHttp's 10 s default timeouts.
        server.enqueue(MockResponse().throttleBody(40 * 1024, 1, TimeUnit.SECONDS))
        assertEquals(ListenableWorker.Result.success(), run())
        // 40 × 1024 × 8 = 327,680 bit/s, about 0.33 Mbit/s, so the stored value falls in 0 to 0.5.
        assertTrue(SpeedTestHelper.getLastUploadSpeedMbps(context) in 0f..0.5f)
    }
}
