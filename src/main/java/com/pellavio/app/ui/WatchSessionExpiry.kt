/*
 * Passes each session-expiry event to a SessionExpiredCollector for this view model.
 */
package com.pellavio.app.ui

/** Beobachtet Session-Ablauf-Events. */
internal suspend fun MainViewModel.watchSessionExpiry() {
    tokenManager.sessionExpiredEvent.collect(SessionExpiredCollector(this))
}
