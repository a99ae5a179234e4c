package com.pellavio.app.push

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import timber.log.Timber

/**
 * Registrierung bei der Iris-Push-Vermittlungs-App.
 *
 * Protokoll: Broadcast an das Iris-Paket mit
 *  - Extra "package_name": unser Paketname
 *  - Extra "token": unser bestehendes Server-Token
 *  - Extra "app": ein PendingIntent::getBroadcast(receiver) für die Zustellung
 */
object IrisBridge {

    const val ACTION_REGISTER = "de.letheapp.iris.action.REGISTER"
    const val ACTION_PUSH = "de.letheapp.iris.PUSH"
    const val EXTRA_PACKAGE_NAME = "package_name"
    const val EXTRA_TOKEN = "token"
    const val EXTRA_DATA_JSON = "data_json"
    const val EXTRA_TITLE = "title"
    const val EXTRA_BODY = "body"
    const val ACTION_REGISTERED = "de.letheapp.iris.action.REGISTERED"
    const val ACTION_UNREGISTERED = "de.letheapp.iris.action.UNREGISTERED"
    private const val EXTRA_APP = "app"
    const val IRIS_PACKAGE = "de.letheapp.iris"

    private const val PREFS = "iris_bridge"
    private const val KEY_CONFIRMED_TOKEN = "confirmed_token"
    private const val KEY_CONFIRMED_IRIS_INSTALL = "confirmed_iris_install"

    fun isIrisInstalled(context: Context): Boolean = irisInstallTime(context) != null

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** firstInstallTime liefert jede (Neu-)Installation frisch – Reinstall von Iris erkennbar. */
    private fun irisInstallTime(context: Context): Long? = try {
        context.packageManager.getPackageInfo(IRIS_PACKAGE, 0).firstInstallTime
    } catch (_: PackageManager.NameNotFoundException) {
        null
    }

    /**
     * True, wenn ein bestätigtes Token vorliegt und Iris seit der Bestätigung
     * nicht neu installiert wurde.
     */
    fun isActive(context: Context): Boolean {
        val installTime = irisInstallTime(context) ?: return false
        val p = prefs(context)
        // The stored install time must equal the current one. The -1 default cannot match a
        // firstInstallTime read from the package manager, so missing data reads as inactive.
        return p.getString(KEY_CONFIRMED_TOKEN, null) != null &&
            p.getLong(KEY_CONFIRMED_IRIS_INSTALL, -1L) == installTime
    }

    /** Das Token, das Iris zuletzt bestätigt hat. */
    fun confirmedToken(context: Context): String? = prefs(context).getString(KEY_CONFIRMED_TOKEN, null)

    /** Merkt sich das bestätigte Token zusammen mit der aktuellen Iris-Installation. */
    fun markActive(context: Context, token: String) {
        // With Iris absent nothing is stored, so isActive stays false.
        val installTime = irisInstallTime(context) ?: return
        prefs(context).edit()
            .putString(KEY_CONFIRMED_TOKEN, token)
            .putLong(KEY_CONFIRMED_IRIS_INSTALL, installTime)
            .apply()
    }

    /** Verwirft die gespeicherte Bestätigung. */
    fun markInactive(context: Context) {
        // The file holds only the token and install time, so clear() drops both together.
        prefs(context).edit().clear().apply()
    }

    /**
     * Registriert die App bei Iris. Liefert true, wenn Iris installiert war
     * und der Broadcast abgesetzt wurde (ob Iris ihn verarbeitet, bestätigt
     * [isActive] nach dem Receiver-Callback).
     */
    fun register(context: Context, token: String): Boolean {
        if (!isIrisInstalled(context)) return false
        // Request code 0 and the same explicit receiver intent yield the same PendingIntent on
        // every call, so repeated registrations hand Iris one callback. FLAG_IMMUTABLE stops Iris
        // from filling in or changing the intent it fires back.
        val callback = PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, IrisPushReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        return try {
            context.sendBroadcast(
                Intent(ACTION_REGISTER).apply {
                    // An explicit package limits delivery to Iris, so no other receiver sees the
                    // token.
                    setPackage(IRIS_PACKAGE)
                    putExtra(EXTRA_PACKAGE_NAME, context.packageName)
                    putExtra(EXTRA_TOKEN, token)
                    putExtra(EXTRA_APP, callback)
                }
            )
            // This only means the broadcast was sent. Confirmation comes later through markActive.
            true
        } catch (e: Exception) {
            Timber.tag("LETHE_IRIS").w(e, "Registrierung bei Iris fehlgeschlagen")
            false
        }
    }
}
