package com.pellavio.app

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import androidx.car.app.connection.CarConnection
import timber.log.Timber

/**
 * Verfolgt, ob Android Auto gerade angeschlossen ist, ueber die CarConnection-API
 * und den UI-Modus des Geraets.
 */
object AndroidAutoState {

  @Volatile
  private var started = false

  @Volatile
  private var connected = false

  fun isConnected(context: Context): Boolean {
    // Once the observer reports a car connection, this stays true until it reports otherwise.
    // Before that, only the UI mode decides.
    if (connected) return true
    val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
    return uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_CAR
  }

  /**
   * Startet die Beobachtung der Android-Auto-Verbindung und aktualisiert [isConnected]
   * laufend. Weitere Aufrufe haben keine Wirkung.
   */
  fun start(context: Context) {
    if (started) return
    // The flag is set before trying, so a failed attempt is never retried.
    started = true

    try {
      val carConnection = CarConnection(context.applicationContext)
      // The observer is never removed, so it lives as long as the process. observeForever throws
      // off the main thread, and the catch below logs that.
      carConnection.type.observeForever { type ->
        connected = type == CarConnection.CONNECTION_TYPE_PROJECTION ||
            type == CarConnection.CONNECTION_TYPE_NATIVE
        Timber.tag("LETHE_CAR").d("Android-Auto-Status: $type (verbunden=$connected)")
      }
    } catch (e: Exception) {
      Timber.tag("LETHE_CAR").w(e, "CarConnection-Beobachtung fehlgeschlagen")
    }
  }
}
