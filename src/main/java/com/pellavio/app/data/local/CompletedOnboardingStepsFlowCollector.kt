/*
 * Handles one snapshot for CompletedOnboardingStepsFlow by reading the completed-steps key and
 * passing the set downstream.
 */
package com.pellavio.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class CompletedOnboardingStepsFlowCollector(
    private val collector: FlowCollector<Set<String>>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key yields an empty set, never null.
        val set = value[repository.COMPLETED_ONBOARDING_STEPS] ?: emptySet()
        collector.emit(set)   }
}
