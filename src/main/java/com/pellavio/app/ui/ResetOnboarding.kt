/*
 * Resets onboarding by delegating entirely to the preference repository's reset call.
 */
package com.pellavio.app.ui

suspend fun MainViewModel.resetOnboarding() {
        prefsRepository.resetOnboarding()
    }
