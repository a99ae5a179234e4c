/*
 * Saves the Bluetooth headset toggle through the preferences repository and does nothing else.
 */
package com.pellavio.app.ui

suspend fun MainViewModel.setBluetoothHeadsetEnabled(enabled: Boolean) {
        prefsRepository.setBluetoothHeadsetEnabled(enabled)
    }
