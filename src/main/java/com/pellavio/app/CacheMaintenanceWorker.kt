package com.pellavio.app

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Räumt den Medien-Cache auf: liegen gebliebene .tmp-Dateien, veraltete Bilder der
 * Benachrichtigungen und – über der Obergrenze – die am längsten nicht geänderten
 * Medien, bis der Cache wieder darunter liegt.
 */
@HiltWorker
class CacheMaintenanceWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted workerParams: WorkerParameters,
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        val cacheDir = applicationContext.cacheDir
        var deleted = 0
        // Half-written downloads older than a day belong to no running download any more.
        deleted += deleteWhere(cacheDir) { it.name.endsWith(".tmp") && now - it.lastModified() > TMP_MAX_AGE_MS }
        listOf("notification_avatars", "notification_images").forEach { dir ->
            deleted += deleteWhere(File(cacheDir, dir)) { now - it.lastModified() > NOTIFICATION_IMAGE_MAX_AGE_MS }
        }
        deleted += trimToSize(listOf(MediaCache.rootDir(applicationContext), MediaCache.thumbDir(applicationContext)), MAX_MEDIA_BYTES)
        Timber.tag("LETHE_CACHE").d("Cache-Wartung: $deleted Dateien gelöscht")
        Result.success()
    }

    companion object {
        private const val WORK_NAME = "cache_maintenance"
        private const val TMP_MAX_AGE_MS = 24 * 60 * 60 * 1000L
        private const val NOTIFICATION_IMAGE_MAX_AGE_MS = 7 * 24 * 60 * 60 * 1000L
        internal const val MAX_MEDIA_BYTES = 500L * 1024 * 1024

        /** Einmal täglich, wenn der Akku nicht knapp ist; ein bestehender Plan bleibt. */
        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<CacheMaintenanceWorker>(1, TimeUnit.DAYS)
                .setConstraints(Constraints.Builder().setRequiresBatteryNotLow(true).build())
                .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }

        private fun deleteWhere(dir: File, predicate: (File) -> Boolean): Int =
            dir.walkBottomUp().filter { it.isFile && predicate(it) }.count { it.delete() }

        /**
         * Löscht die ältesten Dateien (nach lastModified) aus [dirs], bis zusammen höchstens
         * [maxBytes] übrig sind. Liefert die Zahl der gelöschten Dateien.
         */
        internal fun trimToSize(dirs: List<File>, maxBytes: Long): Int {
            val files = dirs.flatMap { dir -> dir.walkTopDown().filter { it.isFile }.toList() }
            var total = files.sumOf { it.length() }
            var deleted = 0
            for (file in files.sortedBy { it.lastModified() }) {
                if (total <= maxBytes) break
                val size = file.length()
                if (file.delete()) {
                    total -= size
                    deleted++
                }
            }
            return deleted
        }
    }
}
