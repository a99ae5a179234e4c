package com.pellavio.app.push

import android.content.Context
import com.pellavio.app.NotificationHandler
import com.pellavio.app.data.network.ApiService
import com.pellavio.app.data.network.FcmTokenRequest
import com.pellavio.app.data.network.IrisTokenGenerateRequest
import com.pellavio.app.data.network.TokenManager
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Erledigt die Push-Registrierung – je nach gewählter Verteilung:
 *
 *  - **FCM**: Token an das Lethe-Backend; bei Erfolg stoppt der Dauerdienst.
 *  - **Iris**: Iris-Token an die Iris-App übergeben. Ohne installierte Iris-App
 *    ersatzweise Iris-Token + eigene Verbindung über [IrisConnection].
 *
 * Schlägt die Registrierung fehl, bleibt der Dauerdienst als Rückfallebene aktiv.
 */
class IrisPushProvider @Inject constructor(
    @ApplicationContext private val context: Context,
    private val apiService: ApiService,
    private val tokenManager: TokenManager,
    private val irisConnection: IrisConnection,
) : PushProvider {

    override fun registerToken() {
        // Each call starts its own coroutine on the IO dispatcher, and nothing cancels an earlier
        // one, so repeated calls can run registrations at the same time.
        CoroutineScope(Dispatchers.IO).launch {
            // The mode is read when the coroutine runs, not when registerToken is called, so a
            // mode switch in between takes effect.
            if (PushTransport.isFcmMode(context)) {
                registerFcm()
            } else {
                registerIris()
            }
        }
    }

    /**
     * FCM-Weg: Push-Token an Lethe registrieren. Bei Erfolg stoppt der Dauerdienst
     * und die Iris-Verbindung wird getrennt; ohne Token/Zusage bleibt der Dauerdienst
     * als Rückfallebene aktiv.
     */
    private suspend fun registerFcm() {
        try {
            val token = FcmSupport.fetchToken()
            // A null or blank token is stored as not registered, so isFcmActive stays false and
            // the persistent service remains the fallback.
            if (token.isNullOrBlank()) {
                PushTransport.markFcmRegistered(context, false)
                Timber.tag("LETHE_FCM")
                    .w("Kein FCM-Token – Dauerdienst bleibt als Rückfallebene aktiv")
                return
            }
            val response = apiService.updateFcmToken(FcmTokenRequest(token, "fcm"))
            if (response.isSuccessful) {
                // Only a successful backend response marks FCM as registered, and only then is the
                // Iris side shut down and the service stopped.
                PushTransport.markFcmRegistered(context, true)
                irisConnection.disconnect()
                IrisBridge.markInactive(context)
                try {
                    // A failure to stop is swallowed, so it cannot skip the success log after
                    // registration was already recorded.
                    NotificationHandler.stop(context)
                } catch (_: Exception) {
                }
                Timber.tag("LETHE_FCM").d("FCM-Push registriert.")
            } else {
                PushTransport.markFcmRegistered(context, false)
                Timber.tag("LETHE_FCM")
                    .w("FCM-Token-Registrierung fehlgeschlagen: ${response.code()}")
            }
        } catch (e: Exception) {
            // Unlike the two failure branches above, an exception leaves the stored registered
            // flag as it was.
            Timber.tag("LETHE_FCM").w(e, "FCM-Registrierung fehlgeschlagen")
        }
    }

    /** Iris-Weg: Token erzeugen, an Iris übergeben bzw. ohne Iris-App selbst verbinden. */
    private suspend fun registerIris() {
        try {
            val instanceUserId = tokenManager.userId
            var token = tokenManager.getIrisToken()
            // Ein gespeicherter Token wird nur wiederverwendet, wenn er dem aktuellen Benutzer gehört.
            if (token == null || tokenManager.irisTokenOwnerId != instanceUserId) {
                val response =
                    apiService.createIrisToken(IrisTokenGenerateRequest("com.Lethe.app"))
                val body = response.body()
                // A missing body counts as a failure, and returning here leaves the stored token
                // and any existing connection untouched.
                if (!response.isSuccessful || body == null) {
                    Timber.tag("LETHE_IRIS")
                        .w("Iris-Token-Erzeugung fehlgeschlagen: ${response.code()}")
                    return
                }
                // Without a user id the new token is used for this run but not stored, so the next
                // call generates another one.
                if (instanceUserId != null) tokenManager.saveIrisToken(body.token, instanceUserId)
                token = body.token
            }
            // fcm_token leeren – die Zustellung läuft über Iris.
            apiService.updateFcmToken(FcmTokenRequest(null, "iris"))

            // Eine Bestätigung für einen anderen Token gilt nicht mehr.
            if (IrisBridge.confirmedToken(context) != token) IrisBridge.markInactive(context)

            val irisToken = token   // lokal fixiert (Smartcast)
            if (IrisBridge.register(context, irisToken)) {
                // Iris-App vorhanden: Token übergeben.
                if (IrisBridge.isActive(context)) {
                    // Iris stellt bereits zu: eigene Verbindung schließen.
                    irisConnection.disconnect()
                } else {
                    // Noch keine Bestätigung von Iris: Verbindung bis dahin selbst halten.
                    irisConnection.ensureConnected(irisToken)
                }
                Timber.tag("LETHE_IRIS").d("Iris-Push: Token an Iris-App übergeben.")
            } else {
                // If register returns false, no Iris app took the token, so this app holds the
                // connection itself.
                irisConnection.ensureConnected(irisToken)
                Timber.tag("LETHE_IRIS")
                    .d("Iris-Push registriert und verbunden (ohne Iris-App).")
            }
        } catch (e: Exception) {
            Timber.tag("LETHE_IRIS").w(e, "Iris-Push-Registrierung fehlgeschlagen")
        }
    }
}
