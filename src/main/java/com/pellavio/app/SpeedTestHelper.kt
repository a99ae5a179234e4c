package com.pellavio.app

import android.content.Context
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

object SpeedTestHelper {

    /**
     * Returns the last measured upload speed in Mbps.
     * Returns -1f if no measurement is available.
     */
    suspend fun getLastUploadSpeedMbps(context: Context): Float {
        // Any read failure returns -1f, which every getOptimal function treats as no data.
        return try {
            // first() reads the current stored value once and does not watch for updates.
            context.speedTestDataStore.data.map { prefs ->
                prefs[SpeedTestWorker.UPLOAD_SPEED_MBPS] ?: -1f
            }.first()
        } catch (e: Exception) {
            -1f
        }
    }

    /**
     * Returns the timestamp of the last speed test.
     * Returns 0 if never tested.
     */
    suspend fun getLastTestTimestamp(context: Context): Long {
        return try {
            context.speedTestDataStore.data.map { prefs ->
                prefs[SpeedTestWorker.SPEED_TEST_TIMESTAMP] ?: 0L
            }.first()
        } catch (e: Exception) {
            // A failed read also gives 0L, so it looks the same as never tested.
            0L
        }
    }

    /**
     * Returns the optimal image compression quality (0-100) based on speed.
     */
    fun getOptimalImageQuality(speedMbps: Float): Int {
        return when {
            // Branch order matters: each bound is tested only after the lower ones fail, so the
            // -1f sentinel must match first. A NaN speed fails every comparison and gets the
            // default 82.
            speedMbps < 0f -> 82       // No data yet, use default
            speedMbps < 0.5f -> 45     // Very slow
            speedMbps < 1.0f -> 55     // Slow
            speedMbps < 2.0f -> 65     // Moderate
            speedMbps < 5.0f -> 75     // Good
            else -> 82                  // Excellent, use default
        }
    }

    /**
     * Returns the optimal image max width based on speed.
     */
    fun getOptimalMaxWidth(speedMbps: Float): Int {
        return when {
            speedMbps < 0f -> 1280     // No data yet
            speedMbps < 0.5f -> 533    // Very slow
            speedMbps < 1.0f -> 683    // Slow
            speedMbps < 2.0f -> 853    // Moderate
            speedMbps < 5.0f -> 1067   // Good
            else -> 1280               // Excellent
        }
    }

    /**
     * Returns the optimal video max height based on speed.
     */
    fun getOptimalVideoHeight(speedMbps: Float): Int {
        return when {
            // Video has fewer tiers: any speed from 0 up to 1 Mbps gets 360.
            speedMbps < 0f -> 720      // No data yet
            speedMbps < 1.0f -> 360    // Slow: 360p
            speedMbps < 2.0f -> 480    // Moderate: 480p
            else -> 720               // Good/Excellent: 720p
        }
    }
}
