/*
 * Tells the callback the key rotation succeeded, with a German message.
 */
package com.pellavio.app.ui

internal fun rotateEcdhKeyDone(onResult: (Boolean, String) -> Unit) {
    onResult(true, "Schlüssel-Rotation abgeschlossen.")
}
