package com.pellavio.app

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.pellavio.app.data.network.ApiService
import com.pellavio.app.data.network.TokenManager
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * Fragt im Hintergrund offene Kontaktanfragen ab und meldet nur die, die noch nicht
 * gemeldet wurden. Die IDs der aktuell offenen Anfragen werden gemerkt; angenommene
 * oder abgelehnte fallen dabei aus der Liste heraus.
 */
@HiltWorker
class ContactRequestWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted workerParams: WorkerParameters,
    private val apiService: ApiService,
    private val tokenManager: TokenManager,
    private val notificationHelper: NotificationHelper,
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        // Logged out: nothing to ask for; the next login schedules the check again.
        if (!tokenManager.hasToken()) return Result.success()
        return try {
            val response = apiService.getPendingContacts()
            if (!response.isSuccessful) {
                Timber.tag("Contacts").w("Kontaktanfragen-Abfrage fehlgeschlagen: ${response.code()}")
                return Result.retry()
            }
            val pending = response.body() ?: emptyList()
            val prefs = applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val notified = prefs.getStringSet(KEY_NOTIFIED_IDS, emptySet()) ?: emptySet()
            val fresh = pending.filter { it.contactEntryId !in notified }
            if (fresh.isNotEmpty()) {
                val first = fresh.first()
                notificationHelper.showContactRequestNotification(first.fromName ?: first.fromFakeNumber, fresh.size)
            }
            prefs.edit().putStringSet(KEY_NOTIFIED_IDS, pending.map { it.contactEntryId }.toSet()).apply()
            Result.success()
        } catch (e: Exception) {
            Timber.tag("Contacts").w(e, "Kontaktanfragen-Abfrage fehlgeschlagen")
            Result.retry()
        }
    }

    companion object {
        private const val WORK_NAME = "pending_contacts_check"
        private const val PREFS = "contact_request_worker"
        private const val KEY_NOTIFIED_IDS = "notified_ids"

        /** Alle 15 Minuten (WorkManager-Minimum) bei bestehender Verbindung; ein bestehender Plan bleibt. */
        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<ContactRequestWorker>(15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
