/*
 * Exposes a Preferences flow as a cold UserPreferences flow; every collect call subscribes
 * upstream afresh and wraps the downstream collector in PreferencesToUserPreferencesCollector.
 */
package com.pellavio.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each stored [Preferences] snapshot to [UserPreferences]. */
class PreferencesToUserPreferencesFlow(
    private val upstream: Flow<Preferences>,
    private val repository: UserPreferencesRepository,
) : Flow<UserPreferences> {
    override suspend fun collect(collector: FlowCollector<UserPreferences>) {
        // There is no caching or deduplication, so each upstream snapshot yields one emission.
        upstream.collect(PreferencesToUserPreferencesCollector(collector, repository))
    }
}
