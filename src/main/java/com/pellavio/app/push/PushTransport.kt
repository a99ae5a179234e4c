package com.pellavio.app.push

import android.content.Context
import android.content.SharedPreferences

/**
 * Wahl der Push-Verteilung: FCM oder Iris.
 *
 * Ohne FCM-Unterstützung im Build wird Iris erzwungen; ohne gespeicherte Wahl ist
 * FCM der Standard, sofern unterstützt.
 *
 * Im **FCM-Modus** meldet Lethe seinen Token beim Backend. Im **Iris-Modus**
 * läuft die Zustellung über die Iris-App.
 */
object PushTransport {

    /** Welchen Weg Lethe zur Push-Zustellung nutzt. */
    enum class Mode(val key: String) {
        /** Firebase Cloud Messaging. */
        FCM("fcm"),

        /** Iris-App. */
        IRIS("iris"),
    }

    private const val PREFS = "lethe_push_transport"
    private const val KEY_MODE = "mode"
    private const val KEY_FCM_REGISTERED = "fcm_registered"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Ob FCM in diesem Build technisch möglich ist. */
    fun isFcmSupported(context: Context): Boolean = FcmSupport.isAvailable(context)

    /** Ob der Nutzer schon eine Wahl getroffen hat. */
    fun hasChosen(context: Context): Boolean = prefs(context).contains(KEY_MODE)

    /** Aktuelle Auswahl. Ohne FCM-Unterstützung wird Iris erzwungen. */
    fun mode(context: Context): Mode {
        val stored = prefs(context).getString(KEY_MODE, null)
        // An unknown or missing stored key falls back to FCM when it is supported, otherwise to
        // IRIS.
        val mode = Mode.values().firstOrNull { it.key == stored }
            ?: if (isFcmSupported(context)) Mode.FCM else Mode.IRIS
        // The stored FCM choice is left unchanged and only overridden at read time, so it applies
        // again once FCM is supported.
        return if (mode == Mode.FCM && !isFcmSupported(context)) Mode.IRIS else mode
    }

    /**
     * After this, hasChosen returns true.
     */
    fun setMode(context: Context, mode: Mode) {
        // Registrierungsstand verwerfen: nach einem Wechsel gilt erst die neue Registrierung.
        prefs(context).edit()
            .putString(KEY_MODE, mode.key)
            .putBoolean(KEY_FCM_REGISTERED, false)
            .apply()
    }

    /** Ob Lethe im FCM-Modus ist. */
    fun isFcmMode(context: Context): Boolean = mode(context) == Mode.FCM

    /** Speichert, ob die FCM-Token-Registrierung beim Backend erfolgreich war. */
    fun markFcmRegistered(context: Context, registered: Boolean) {
        // apply() writes to disk in the background, but later reads in this process see the new
        // value at once.
        prefs(context).edit().putBoolean(KEY_FCM_REGISTERED, registered).apply()
    }

    /** Ob im FCM-Modus die Registrierung beim Backend erfolgreich war. */
    fun isFcmActive(context: Context): Boolean =
        isFcmMode(context) && prefs(context).getBoolean(KEY_FCM_REGISTERED, false)

    /** Ob der aktive Push-Weg das Aufwecken im Hintergrund übernimmt. */
    fun isBackgroundWakeActive(context: Context): Boolean =
        if (isFcmMode(context)) isFcmActive(context) else IrisBridge.isActive(context)
}
