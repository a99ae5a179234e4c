/*
 * Marks an onboarding step complete in preferences by its id.
 */
package com.pellavio.app.ui

suspend fun MainViewModel.completeOnboardingStep(step: OnboardingStep) {
        prefsRepository.markOnboardingStepComplete(step.id)
    }
