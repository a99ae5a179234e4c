package com.pellavio.app.push

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.google.gson.JsonParser
import com.pellavio.app.NotificationHandler
import com.pellavio.app.PushPayloadHandler
import com.pellavio.app.data.network.TokenManager
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import timber.log.Timber

/**
 * Empfängt die Broadcasts der Iris-App.
 *
 *  - `de.letheapp.iris.action.REGISTERED`: Iris bestätigt die Registrierung → Iris-Modus
 *    aktivieren und den eigenen Dauerdienst beenden.
 *  - `de.letheapp.iris.PUSH`: Der extrahierte Payload geht in denselben Handler wie FCM.
 *  - `de.letheapp.iris.action.UNREGISTERED`: Iris lehnt den Token ab → neuen Token anfordern.
 *
 * Broadcasts werden nur angenommen, wenn der mitgeschickte Token dem gespeicherten
 * Iris-Token entspricht.
 */
@AndroidEntryPoint
class IrisPushReceiver : Hilt_IrisPushReceiver() {

    @Inject lateinit var pushPayloadHandler: PushPayloadHandler
    @Inject lateinit var pushProvider: PushProvider
    @Inject lateinit var tokenManager: TokenManager
    @Inject lateinit var irisConnection: IrisConnection

    override fun onReceive(context: Context, intent: Intent) {
        // This must run first so the injected fields are set before tokenManager is used.
        super.onReceive(context, intent)   // Hilt-Initialisierung

        val myToken = tokenManager.getIrisToken()
        val token = intent.getStringExtra("token")
        // With no stored token every broadcast is dropped, including REGISTERED.
        if (myToken == null || token == null || token != myToken) {
            Timber.tag("LETHE_IRIS")
                .w("Iris-Broadcast ${intent.action} mit fremdem/veraltetem Token verworfen")
            return
        }

        when (intent.action) {
            "de.letheapp.iris.action.REGISTERED" -> {
                Timber.tag("LETHE_IRIS")
                    .i("Iris hat die Registrierung bestätigt – eigener Dauerdienst wird beendet")
                activateIrisMode(context, token)
            }

            "de.letheapp.iris.PUSH" -> handlePush(context, intent, token)

            "de.letheapp.iris.action.UNREGISTERED" -> {
                Timber.tag("LETHE_IRIS").w("Iris meldet abgelehnten Token – fordere neuen an")
                IrisBridge.markInactive(context)
                // The token is cleared before re-registering so the rejected token is not reused.
                tokenManager.clearIrisToken()
                pushProvider.registerToken()
            }
        }
    }

    /**
     * Wechselt in den Iris-Modus (nicht im FCM-Modus): Bridge-Token setzen, die
     * eigene Verbindung trennen und den Dauerdienst stoppen.
     */
    private fun activateIrisMode(context: Context, token: String) {
        // In FCM mode a REGISTERED or PUSH broadcast changes nothing here.
        if (!PushTransport.isFcmMode(context)) {
            IrisBridge.markActive(context, token)
            irisConnection.disconnect()
            try {
                NotificationHandler.stop(context)
            } catch (_: Exception) {
                // Dienst noch nicht initialisiert – nichts zu stoppen
            }
        }
    }

    private fun handlePush(context: Context, intent: Intent, token: String) {
        // Nachholen, falls die REGISTERED-Zustellung ausblieb.
        if (!IrisBridge.isActive(context)) activateIrisMode(context, token)

        // FCM-Data-Payloads sind String→String → dasselbe Format wie im FirebaseMessagingService
        val data = mutableMapOf<String, String>()
        try {
            val dataJson = intent.getStringExtra("data_json")
            if (!dataJson.isNullOrBlank()) {
                // Any parse error, including data_json not being a JSON object, drops the whole
                // push through the catch below.
                JsonParser.parseString(dataJson).asJsonObject.entrySet().forEach { entry ->
                    val el = entry.value
                    if (!el.isJsonNull) {
                        // Primitives keep their string form, so 5 becomes "5". Objects and arrays
                        // are stored as JSON text, and JSON null entries are left out.
                        data[entry.key] = if (el.isJsonPrimitive) el.asString else el.toString()
                    }
                }
            }
        } catch (e: Exception) {
            Timber.tag("LETHE_IRIS").w(e, "Iris-Payload (data_json) nicht lesbar")
            return
        }

        // Klartext-Titel/-Text als Rückfallebene für dasselbe Anzeige-Template
        intent.getStringExtra("title")?.let { data["title"] = it }
        // The title and body extras overwrite the same keys taken from data_json.
        intent.getStringExtra("body")?.let { data["body"] = it }

        // pending.finish() must be called exactly once. The posted runnable does that even when
        // handle throws.
        val pending = goAsync()
        try {
            pushPayloadHandler.handle(data)
        } catch (e: Exception) {
            Timber.tag("LETHE_IRIS").w(e, "Iris-Push konnte nicht verarbeitet werden")
        }
        // Zeitpuffer, bevor der Broadcast abgeschlossen wird.
        Handler(Looper.getMainLooper()).postDelayed({ pending.finish() }, HANDLE_GRACE_MS)
    }

    companion object {
        /**
         * The broadcast is finished 8 s after handle returns.
         */
        private const val HANDLE_GRACE_MS = 8_000L
    }
}
