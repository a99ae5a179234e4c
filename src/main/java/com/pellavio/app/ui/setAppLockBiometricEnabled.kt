/*
 * Saves the biometric app-lock toggle through the preferences repository, with no checks here.
 */
package com.pellavio.app.ui

suspend fun MainViewModel.setAppLockBiometricEnabled(enabled: Boolean) {
        prefsRepository.setAppLockBiometricEnabled(enabled)
    }
