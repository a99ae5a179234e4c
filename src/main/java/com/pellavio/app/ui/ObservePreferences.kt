/*
 * Applies each emitted preferences snapshot through applyPreferences, which reconfigures Tor, the
 * home server and the mesh.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.flow.collectLatest
import timber.log.Timber

/** Beobachtet lokale Einstellungen und wendet Änderungen laufend an. */
internal suspend fun MainViewModel.observePreferences() {
    try {
        // Any exception is logged and ends collection, so later changes stay unapplied.
        prefsRepository.getUserPreferencesFlow().collectLatest { applyPreferences(it) }
    } catch (e: Exception) {
        Timber.tag("MainViewModel").e(e, "Fehler beim Laden der Einstellungen: ${e.message}")
    }
}
