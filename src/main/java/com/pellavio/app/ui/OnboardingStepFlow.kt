/*
 * Exposes an OnboardingStep for every upstream set by delegating each value to
 * OnboardingStepCollector.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow implementation for onboarding step. */
class OnboardingStepFlow(
    private val upstream: Flow<Set<String>>,
) : Flow<OnboardingStep> {
    override suspend fun collect(collector: FlowCollector<OnboardingStep>) {
        // Emits exactly one step per upstream set, in the same order.
        upstream.collect(OnboardingStepCollector(collector))
    }
}
