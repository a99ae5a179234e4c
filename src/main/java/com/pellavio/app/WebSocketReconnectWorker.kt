/*
 * Restores the chat socket in the background and then summarises unread messages that never got a
 * notification. doWork ends successfully when there is no session or current user. Otherwise it
 * connects, waits up to CONNECT_TIMEOUT_MS for the socket to report connected, and retries on
 * timeout. When connected, it waits SETTLE_MS for queued messages. Only in the background with
 * notifications on does it post one summary and mark each listed message as notified. The push
 * path and the next run both skip messages marked this way. enqueue serves one-off wake-ups;
 * schedule is the 15-minute fallback.
 */
package com.pellavio.app

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.pellavio.app.data.local.MessageDao
import com.pellavio.app.data.local.UserDao
import com.pellavio.app.data.network.ApiService
import com.pellavio.app.data.network.TokenManager
import com.pellavio.app.data.network.WebSocketManager
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import timber.log.Timber

/**
 * Stellt im Hintergrund die Chat-WebSocket-Verbindung wieder her (z. B. nach einem
 * Wake-Push oder Netzwechsel) und meldet danach ungelesene Nachrichten, die noch keine
 * Benachrichtigung hatten, in einer Sammelbenachrichtigung.
 */
@HiltWorker
class WebSocketReconnectWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted workerParams: WorkerParameters,
    private val webSocketManager: WebSocketManager,
    private val tokenManager: TokenManager,
    private val apiService: ApiService,
    private val notificationHelper: NotificationHelper,
    private val userDao: UserDao,
    private val messageDao: MessageDao,
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        // Success rather than retry: without a session there is nothing to reconnect, and a retry
        // would only repeat this check.
        if (!tokenManager.hasToken()) return Result.success()
        val me = userDao.getCurrentUser() ?: return Result.success()
        if (!webSocketManager.isConnected()) {
            webSocketManager.connect(me.userId)
            // first { it } suspends until the status turns true; withTimeoutOrNull turns a 20 s
            // wait without that into null.
            val connected = withTimeoutOrNull(CONNECT_TIMEOUT_MS) { webSocketManager.connectionStatus.first { it } }
            if (connected == null) {
                Timber.tag("LETHE_WS").w("Reconnect im Hintergrund fehlgeschlagen – neuer Versuch später")
                return Result.retry()
            }
            // The server hands over what was queued right after the handshake.
            delay(SETTLE_MS)
        }
        // In the foreground the chat screens show new messages themselves; with the app's
        // notifications switched off there is no summary either (as for pushes).
        if (!NotificationHelper.isAppInForeground() && notificationHelper.notificationsEnabled()) notifyUnread(me.userId)
        return Result.success()
    }

    private suspend fun notifyUnread(myId: String) {
        // Covers the 50 most recent chats. Messages already notified are dropped, and so are those
        // without an id, since they could not be marked afterwards.
        val unread = messageDao.getRecentChatIds(RECENT_CHATS)
            .flatMap { messageDao.getUnreadMessagesFrom(it, myId) }
            .filter { !it.isDeliveredAsNotification && !it.messageId.isNullOrBlank() }
        if (unread.isEmpty()) return
        val chats = unread.map { it.chatId }.distinct().size
        // Example: 3 messages in 2 chats give "3 ungelesene Nachrichten in 2 Chats". One message
        // gives the singular, and 4 in one chat give "4 ungelesene Nachrichten".
        val text = when {
            chats > 1 -> "${unread.size} ungelesene Nachrichten in $chats Chats"
            unread.size == 1 -> "1 ungelesene Nachricht"
            else -> "${unread.size} ungelesene Nachrichten"
        }
        notificationHelper.showGenericNotification("Neue Nachrichten", text, null, null)
        for (msg in unread) {
            val id = msg.messageId ?: continue
            // The local mark is what keeps later runs and pushes from showing the message again. A
            // failed server call is ignored and changes nothing here.
            messageDao.markDeliveredAsNotification(id)
            try { apiService.markMessageNotified(id) } catch (_: Exception) { }
        }
    }

    companion object {
        private const val WORK_NAME = "ws_reconnect"
        private const val PERIODIC_WORK_NAME = "ws_reconnect_periodic"
        private const val CONNECT_TIMEOUT_MS = 20_000L
        private const val SETTLE_MS = 5_000L
        private const val RECENT_CHATS = 50

        private val networkConstraint = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        /** Einmaliger Lauf, sobald Netz da ist; ein schon wartender Lauf bleibt. */
        fun enqueue(context: Context) {
            val request = OneTimeWorkRequestBuilder<WebSocketReconnectWorker>().setConstraints(networkConstraint).build()
            // KEEP leaves a waiting or running run in place, so a burst of wake pushes collapses
            // into one reconnect.
            WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, request)
        }

        /** Alle 15 Minuten als Rückfallebene ohne Push; ein bestehender Plan bleibt. */
        fun schedule(context: Context) {
            // 15 minutes is WorkManager's smallest periodic interval. KEEP leaves an existing
            // schedule and its timing untouched.
            val request = PeriodicWorkRequestBuilder<WebSocketReconnectWorker>(15, TimeUnit.MINUTES)
                .setConstraints(networkConstraint)
                .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(PERIODIC_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
