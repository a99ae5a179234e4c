/*
 * Adapts a Boolean collector to receive Preferences snapshots, forwarding for each one the
 * monitor-all-accounts value, or false when that key is unset.
 */
package com.pellavio.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Emits the "monitor all accounts" flag, defaulting to false. */
class MonitorAllAccountsCollector(
    private val collector: FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[repository.MONITOR_ALL_ACCOUNTS] ?: false)
    }
}
