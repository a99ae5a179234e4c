/*
 * Maps each upstream Preferences snapshot to the mixed-contact-list flag, using
 * MixedContactListFlowCollector for each snapshot.
 */
package com.pellavio.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MixedContactListFlow(
    private val flow: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call re-collects the upstream flow.
        flow.collect(MixedContactListFlowCollector(collector, repository))   }
}
