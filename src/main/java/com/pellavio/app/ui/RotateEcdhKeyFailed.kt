/*
 * Reports a failed key rotation, appending the exception's message to the text.
 */
package com.pellavio.app.ui

internal fun rotateEcdhKeyFailed(onResult: (Boolean, String) -> Unit, e: Exception) {
    onResult(false, "Fehler bei der Schlüssel-Rotation: ${e.message}")
}
