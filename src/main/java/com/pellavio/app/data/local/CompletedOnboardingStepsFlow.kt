/*
 * Maps each upstream Preferences snapshot to the set of completed onboarding step names, using
 * CompletedOnboardingStepsFlowCollector for each snapshot.
 */
package com.pellavio.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CompletedOnboardingStepsFlow(
    private val flow: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Each collect call starts a fresh upstream collection with its own wrapping collector.
        flow.collect(CompletedOnboardingStepsFlowCollector(collector, repository))   }
}
