package com.pellavio.app.push

import android.content.Context
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import timber.log.Timber

/**
 * FCM-Laufzeitchecks: Verfügbarkeit der Google Play Services sowie Holen und
 * Löschen des FCM-Tokens.
 */
object FcmSupport {

    /** Liefert true, wenn Google Play Services vorhanden und gültig sind. */
    fun isAvailable(context: Context): Boolean = try {
        val availability = GoogleApiAvailability.getInstance()
        // Any result other than SUCCESS counts as unavailable.
        availability.isGooglePlayServicesAvailable(context) == com.google.android.gms.common.ConnectionResult.SUCCESS
    } catch (_: Exception) {
        false
    }

    /**
     * Holt das aktuelle FCM-Token. Liefert null, wenn FCM nicht verfügbar ist
     * oder der Abruf scheitert.
     */
    suspend fun fetchToken(): String? = suspendCancellableCoroutine { cont ->
        try {
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        Timber.tag("LETHE_FCM").w(task.exception, "FCM-Token konnte nicht geholt werden")
                    }
                    // The isActive guard skips resuming a coroutine that was cancelled while the
                    // task was pending. A failed task resumes with null and never with an
                    // exception.
                    if (cont.isActive) cont.resume(if (task.isSuccessful) task.result else null)
                }
        } catch (e: Exception) {
            // Covers a throw from getInstance() or from reading the token, so the caller still
            // gets null instead of suspending forever.
            Timber.tag("LETHE_FCM").w(e, "FirebaseMessaging nicht verfügbar")
            if (cont.isActive) cont.resume(null)
        }
    }

    /** Widerruft das FCM-Token. */
    fun deleteToken() {
        try {
            FirebaseMessaging.getInstance().deleteToken()
        } catch (_: Exception) {
            // ignorieren – Widerrufen ist best-effort
        }
    }
}
