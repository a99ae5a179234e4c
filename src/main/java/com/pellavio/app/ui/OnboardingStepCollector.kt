/*
 * Maps each emitted string set through OnboardingStep.nextStep and forwards the resulting step
 * downstream.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.flow.FlowCollector

/** Flow collector for onboarding step. */
class OnboardingStepCollector(
    private val downstream: FlowCollector<OnboardingStep>,
) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        downstream.emit(OnboardingStep.nextStep(value))
    }
}
