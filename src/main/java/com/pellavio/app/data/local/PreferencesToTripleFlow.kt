/*
 * Wraps a Preferences flow as a cold flow of credential Triples; each collect subscribes upstream
 * and converts every snapshot through PreferencesToTripleCollector.
 */
package com.pellavio.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each stored [Preferences] snapshot to (fake number, password, remember me). */
class PreferencesToTripleFlow(
    private val upstream: Flow<Preferences>,
    private val repository: UserPreferencesRepository,
) : Flow<Triple<String, String, Boolean>> {
    override suspend fun collect(collector: FlowCollector<Triple<String, String, Boolean>>) {
        // Collection suspends until the upstream completes or is cancelled.
        upstream.collect(PreferencesToTripleCollector(collector, repository))
    }
}
