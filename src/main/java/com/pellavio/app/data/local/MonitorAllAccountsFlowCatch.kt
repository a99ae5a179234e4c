/*
 * Recovers the monitor-all-accounts preferences flow by emitting empty preferences after a
 * failure.
 */
package com.pellavio.app.data.local

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.FlowCollector

// Any error falls back to empty preferences.
suspend fun monitorAllAccountsFlowCatch(
        collector: FlowCollector<Preferences>,
        exception: Throwable
    ) {
        // The error itself is dropped, so collectors cannot tell it occurred.
        collector.emit(emptyPreferences())
    }
