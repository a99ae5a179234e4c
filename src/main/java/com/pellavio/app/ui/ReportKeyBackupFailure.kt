package com.pellavio.app.ui

/**
 * Aufgerufen, wenn die Schlüssel-Sicherung fehlgeschlagen ist.
 * Ruft den Callback mit Fehler auf.
 */
internal fun reportKeyBackupFailure(onResult: (Boolean, String) -> Unit) {
    // Always reports false with a fixed user-facing message and never throws.
    onResult(false, "Schlüssel konnten nicht verschlüsselt werden.")
}
