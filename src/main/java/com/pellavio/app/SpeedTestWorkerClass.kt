/*
 * Measures upload throughput by timing one POST of random bytes to a configurable URL and storing
 * the rate with a wall-clock timestamp. schedule registers a unique periodic job whose input
 * carries the target URL. doWork reads that URL and returns retry on an unsuccessful response, a
 * zero elapsed time or any exception, so only completed measurements reach the DataStore.
 */
package com.pellavio.app

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.hilt.work.HiltWorker
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.pellavio.app.data.network.FallbackInterceptor
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber

/**
 * Misst die Upload-Geschwindigkeit: lädt [TEST_BYTES] Zufallsbytes hoch und speichert die
 * gemessenen Mbit/s samt Zeitpunkt im DataStore `upload_speed_test`, aus dem
 * [SpeedTestHelper] die Bild- und Videoqualität ableitet.
 */
@HiltWorker
class SpeedTestWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted workerParams: WorkerParameters,
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // schedule always puts a URL into the input, so this fallback only covers work enqueued
        // without input data.
        val url = inputData.getString(KEY_UPLOAD_URL) ?: DEFAULT_UPLOAD_URL
        val payload = Random.nextBytes(TEST_BYTES)
        // The call timeout alone bounds the test: OkHttp's 10 s read and write timeouts would end a
        // slow upload (300 kbit/s) before it is measured.
        val client = OkHttpClient.Builder()
            .callTimeout(CALL_TIMEOUT_S, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .writeTimeout(0, TimeUnit.SECONDS)
            .build()
        val request = Request.Builder()
            .url(url)
            .post(payload.toRequestBody("application/octet-stream".toMediaType()))
            .build()
        try {
            // The timing spans sending the body and receiving the response headers, so server
            // latency is part of the measured rate.
            val start = System.nanoTime()
            val ok = client.newCall(request).execute().use { it.isSuccessful }
            val seconds = (System.nanoTime() - start) / 1_000_000_000.0
            // A non-positive duration is refused before it can divide by zero in mbitPerSecond.
            if (!ok || seconds <= 0.0) return@withContext Result.retry()
            // Example: 524,288 bytes in 2.0 s give 4,194,304 bits / 2 / 1,000,000 ≈ 2.10 Mbit/s.
            val mbps = mbitPerSecond(TEST_BYTES.toLong(), seconds)
            // Both keys are written in one edit, so a reader sees a speed together with its own
            // timestamp.
            applicationContext.speedTestDataStore.edit { prefs ->
                prefs[UPLOAD_SPEED_MBPS] = mbps
                prefs[SPEED_TEST_TIMESTAMP] = System.currentTimeMillis()
            }
            Timber.tag("LETHE_SPEED").d("Upload: %.2f Mbit/s", mbps)
            Result.success()
        } catch (e: Exception) {
            Timber.tag("LETHE_SPEED").w(e, "Speedtest fehlgeschlagen")
            Result.retry()
        }
    }

    companion object {
        val UPLOAD_SPEED_MBPS = floatPreferencesKey("upload_speed_mbps")
        val SPEED_TEST_TIMESTAMP = longPreferencesKey("speed_test_timestamp")

        const val KEY_UPLOAD_URL = "upload_url"
        private const val DEFAULT_UPLOAD_URL = FallbackInterceptor.DEFAULT_BASE_URL + "speedtest/upload"
        private const val WORK_NAME = "upload_speed_test"
        /**
         * 524,288 bytes, which is 4,194,304 bits per test.
         */
        internal const val TEST_BYTES = 512 * 1024
        /**
         * Within 60 s, the slowest rate that still completes is about 4.19 Mbit / 60 s ≈ 0.07
         * Mbit/s; slower uploads time out and are retried.
         */
        private const val CALL_TIMEOUT_S = 60L

        /**
         * The bit count is computed as a Long, and a megabit here is 1,000,000 bits.
         */
        internal fun mbitPerSecond(bytes: Long, seconds: Double): Float = (bytes * 8 / seconds / 1_000_000.0).toFloat()

        /**
         * Alle 6 Stunden bei bestehender Verbindung. [uploadUrl] ersetzt das Ziel (z. B. den
         * Home-Server); ein bestehender Plan behält seinen Takt und übernimmt das neue Ziel.
         */
        fun schedule(context: Context, uploadUrl: String? = null) {
            // UPDATE keeps an existing job's timing but takes over this request's input, so a new
            // uploadUrl applies from the next run.
            val request = PeriodicWorkRequestBuilder<SpeedTestWorker>(6, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInputData(workDataOf(KEY_UPLOAD_URL to (uploadUrl ?: DEFAULT_UPLOAD_URL)))
                .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request)
        }
    }
}
