package com.pellavio.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each stored [Preferences] snapshot to the "monitor all accounts" flag. */
class MonitorAllAccountsFlow(
    private val upstream: Flow<Preferences>,
    private val repository: UserPreferencesRepository,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Every snapshot yields one flag, so an unchanged value is re-emitted when other keys
        // change.
        upstream.collect(MonitorAllAccountsCollector(collector, repository))
    }
}
