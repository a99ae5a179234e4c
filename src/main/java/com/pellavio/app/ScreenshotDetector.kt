/*
 * Reports screenshots to a callback, choosing at start() between the system screen-capture
 * callback on API 34+ and, on older versions with media read permission granted, a MediaStore
 * observer. Both paths end in fire(), which drops repeat reports within 3 seconds. The observer
 * reacts to any image change by checking whether the newest image is recent and looks like a
 * screenshot. stop() unregisters whichever registration was stored and clears both fields.
 */
package com.pellavio.app

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import timber.log.Timber

/**
 * Erkennt Screenshots und meldet sie über [onScreenshot].
 *
 * - API 34+ (Android 14): über [Activity.registerScreenCaptureCallback]
 *   (ohne Storage-Berechtigung).
 * - Darunter: heuristische Erkennung über einen ContentObserver auf dem MediaStore —
 *   benötigt die Berechtigung READ_MEDIA_IMAGES/READ_EXTERNAL_STORAGE; wird diese
 *   verweigert, greift die Erkennung nur auf API 34+.
 */
class ScreenshotDetector(
    private val activity: Activity,
    private val onScreenshot: () -> Unit
) {
    private var observer: ContentObserver? = null
    /**
     * Starts at 0, so the first report always passes the 3-second check.
     */
    private var lastFiredAt = 0L
    /**
     * Held as Any and cast back in stop(); it stays null on older APIs or when registration
     * failed.
     */
    private var captureCallback: Any? = null

    // Entprellt: mehrere Meldungen innerhalb von 3 s zählen als ein Ereignis.
    private fun fire() {
        val now = System.currentTimeMillis()
        // Example: a report at 10_000 ms and another at 12_500 ms gives 2_500 < 3_000, so the
        // second is dropped; one at 13_000 ms passes.
        if (now - lastFiredAt < 3_000) return
        lastFiredAt = now
        onScreenshot()
    }

    fun start() {
        if (Build.VERSION.SDK_INT >= 34) {
            val cb = Activity.ScreenCaptureCallback { fire() }
            try {
                activity.registerScreenCaptureCallback(activity.mainExecutor, cb)
                captureCallback = cb
                return
            } catch (e: Exception) {
                Timber.w(e, "ScreenCaptureCallback nicht verfügbar")
                // On API 34+ a failed registration returns without falling back to the observer,
                // so nothing is detected.
                return
            }
        }

        // Heuristik für Android < 14: braucht Zugriff auf Medien-Dateien
        val permission = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES
        else Manifest.permission.READ_EXTERNAL_STORAGE
        // Without the permission start() returns quietly and observer stays null.
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        val handler = Handler(Looper.getMainLooper())
        val obs = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                // onChange runs for any change under the images URI, including descendants, so the
                // query below decides.
                if (isRecentScreenshot()) fire()
            }
        }
        try {
            activity.contentResolver.registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, obs)
            observer = obs
        } catch (e: Exception) {
            Timber.w(e, "Screenshot-Observer konnte nicht registriert werden")
        }
    }

    // Prüft, ob das neueste Bild in den letzten 10 s entstanden ist und
    // "screenshot" im Dateipfad/-namen trägt.
    private fun isRecentScreenshot(): Boolean {
        return try {
            // RELATIVE_PATH is used from API 29; older versions read the DATA column.
            val pathCol = if (Build.VERSION.SDK_INT >= 29) {
                MediaStore.Images.Media.RELATIVE_PATH
            } else {
                MediaStore.Images.Media.DATA
            }
            val cursor = activity.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(pathCol, MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.DATE_ADDED),
                null, null, "${MediaStore.Images.Media.DATE_ADDED} DESC"
            ) ?: return false
            cursor.use {
                if (!it.moveToFirst()) return false
                val path = it.getString(0).orEmpty()
                val name = it.getString(1).orEmpty()
                val added = it.getLong(2)   // Sekunden seit Epoch
                val nowSec = System.currentTimeMillis() / 1000
                // Only the newest row is checked. Example: added 1000 s and now 1008 s gives 8 <=
                // 10, and a path containing "Screenshots" matches regardless of case.
                nowSec - added <= 10 && (path + "/" + name).contains("screenshot", ignoreCase = true)
            }
        } catch (e: Exception) {
            // Any query error is treated as not a screenshot.
            false
        }
    }

    fun stop() {
        if (Build.VERSION.SDK_INT >= 34) {
            (captureCallback as? Activity.ScreenCaptureCallback)?.let {
                try { activity.unregisterScreenCaptureCallback(it) } catch (e: Exception) { /* ignoriert */ }
            }
        }
        // Cleared unconditionally, so calling stop() twice does nothing more.
        captureCallback = null
        observer?.let {
            try { activity.contentResolver.unregisterContentObserver(it) } catch (e: Exception) { /* ignoriert */ }
        }
        observer = null
    }
}
