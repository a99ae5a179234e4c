/*
 * Reacts to each session-expiry emission by logging a warning and logging out through the view
 * model.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

class SessionExpiredCollector(private val viewModel: MainViewModel) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        Timber.tag("MainViewModel").w("Session abgelaufen – automatischer Logout")
        viewModel.logout()
    }
}
