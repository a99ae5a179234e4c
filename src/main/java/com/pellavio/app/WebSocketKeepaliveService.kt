/*
 * Keeps the process in the foreground while the chat socket must stay up, with a notification that
 * mirrors the connection state. start() uses startForegroundService, so onCreate promotes the
 * service right away, and the service stops itself if promotion is refused. onStartCommand
 * subscribes once to connectionStatus and reposts the notification under the same id, so it
 * updates in place. onDestroy cancels the scope, which ends that subscription.
 */
package com.pellavio.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.pellavio.app.data.network.WebSocketManager
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import timber.log.Timber

/**
 * Hält den Chat-WebSocket offen, solange die App ihn auch im Hintergrund braucht (etwa
 * während eines Anrufs oder Uploads): Der Vordergrunddienst verhindert, dass Android den
 * Prozess beendet; die Benachrichtigung zeigt den Verbindungsstand. Die Reconnects selbst
 * übernimmt [WebSocketManager].
 */
@AndroidEntryPoint
class WebSocketKeepaliveService : Hilt_WebSocketKeepaliveService() {

    @Inject lateinit var webSocketManager: WebSocketManager

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var statusJob: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        // The superclass call performs the injection, so webSocketManager is used only after it.
        super.onCreate()   // Hilt-Injektion
        try {
            // The first notification shows the state at creation time. The data-sync type is
            // passed only from Q on; earlier versions get 0.
            ServiceCompat.startForeground(
                this, NotificationHelper.KEEPALIVE_NOTIFICATION_ID, notification(webSocketManager.isConnected()),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
            )
        } catch (e: Exception) {
            Timber.tag("LETHE_WS").w(e, "Keepalive-Dienst darf nicht in den Vordergrund")
            stopSelf()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Each start() call reaches onStartCommand again; the null check keeps a single collector.
        if (statusJob == null) {
            statusJob = webSocketManager.connectionStatus
                .onEach { connected ->
                    (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                        .notify(NotificationHelper.KEEPALIVE_NOTIFICATION_ID, notification(connected))
                }
                .launchIn(scope)
        }
        // START_STICKY asks the system to recreate the service after it kills the process.
        return START_STICKY
    }

    override fun onDestroy() {
        // After cancelling, no status change can post a notification for a destroyed service.
        scope.cancel()
        super.onDestroy()
    }

    private fun notification(connected: Boolean) = NotificationHelper.buildServiceNotification(
        this,
        "Lethe-Verbindung",
        if (connected) "Verbunden" else "Verbindung wird wiederhergestellt …",
    )

    companion object {
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, WebSocketKeepaliveService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, WebSocketKeepaliveService::class.java))
        }
    }
}
