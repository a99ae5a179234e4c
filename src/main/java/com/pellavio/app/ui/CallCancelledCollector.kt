/*
 * Forwards each caller ID from the cancellation flow unchanged to the view model's remote-cancel
 * handler.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.flow.FlowCollector

/** Abbruch-Signal des Anrufers weiterreichen. */
internal class CallCancelledCollector(
    private val model: MainViewModel
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        model.handleRemoteCallCancelled(value)
    }
}
