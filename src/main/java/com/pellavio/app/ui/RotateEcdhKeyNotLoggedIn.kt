/*
 * Reports a key rotation that failed because no user is logged in.
 */
package com.pellavio.app.ui

internal fun rotateEcdhKeyNotLoggedIn(onResult: (Boolean, String) -> Unit) {
    onResult(false, "Nicht eingeloggt.")
}
