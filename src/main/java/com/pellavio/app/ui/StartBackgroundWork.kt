package com.pellavio.app.ui

import com.pellavio.app.CacheMaintenanceWorker
import com.pellavio.app.NotificationHandler
import com.pellavio.app.SpeedTestWorker
import com.pellavio.app.WebSocketReconnectWorker

/**
 * After the login: the built-in background connection (it starts only while no push provider
 * wakes the app; logout stops it) and the periodic work; the speed test uploads to the home server.
 */
internal fun MainViewModel.startBackgroundWork() {
    NotificationHandler.start(context)
    WebSocketReconnectWorker.schedule(context)
    CacheMaintenanceWorker.schedule(context)
    SpeedTestWorker.schedule(context, toAbsoluteUrl("/speedtest/upload"))
}
