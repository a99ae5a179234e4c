/*
 * Passes the vibration on/off choice straight to the preferences repository.
 */
package com.pellavio.app.ui

internal suspend fun MainViewModel.updateVibration(enabled: Boolean) {
    prefsRepository.setVibrationEnabled(enabled)
}
