package com.pellavio.app.ui

/**
 * Meldet den Abschluss der VIP-Diskussion: [onDone] wird mit `true` aufgerufen.
 */
internal fun MainViewModel.createVipDiscussionDone(onDone: (Boolean) -> Unit) {
    // Always reports true without any request or state change.
    onDone(true)
}
