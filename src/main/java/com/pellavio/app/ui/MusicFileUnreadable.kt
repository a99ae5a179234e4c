/*
 * Calls the callback with a null response and a fixed read-error message.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.MusicResponse

fun reportUnreadableMusicFile(onResult: (MusicResponse?, String?) -> Unit) {
    onResult(null, "Datei konnte nicht gelesen werden")
}
