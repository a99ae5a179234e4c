package com.pellavio.app

import com.google.firebase.messaging.RemoteMessage
import com.pellavio.app.push.PushProvider
import com.pellavio.app.push.PushTransport
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import timber.log.Timber

/**
 * FCM-Eingang: Daten-Pushes gehen an denselben [PushPayloadHandler] wie Iris-Pushes;
 * ein neues Token wird über [PushProvider] beim Backend registriert.
 */
@AndroidEntryPoint
class LetheFcmService : Hilt_LetheFcmService() {

    @Inject lateinit var pushPayloadHandler: PushPayloadHandler
    @Inject lateinit var pushProvider: PushProvider

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data.toMutableMap()
        // Title and body of a notification push fill in only where the data lacks them.
        message.notification?.let { n ->
            n.title?.let { data.putIfAbsent("title", it) }
            n.body?.let { data.putIfAbsent("body", it) }
        }
        if (data.isEmpty()) return
        pushPayloadHandler.handle(data)
    }

    override fun onNewToken(token: String) {
        // In Iris mode the FCM token is not used, so nothing is registered.
        if (!PushTransport.isFcmMode(this)) return
        Timber.tag("LETHE_FCM").d("Neues FCM-Token – registriere neu")
        pushProvider.registerToken()
    }
}
