/*
 * Handles one snapshot for MixedContactListFlow by reading the MIXED_CONTACT_LIST key and emitting
 * it downstream.
 */
package com.pellavio.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class MixedContactListFlowCollector(
    private val collector: FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key defaults to false.
        val b = value[repository.MIXED_CONTACT_LIST] ?: false
        collector.emit(b)   }
}
