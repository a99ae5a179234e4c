/*
 * Renders the biometric app-lock switch, which writes the shared biometricLockEnabled state and
 * reports each accepted change through the callback. Turning it on while no PIN is set opens the
 * set-PIN dialog instead and leaves the switch off.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class BiometricSwitchContent(
    private val pinSet: MutableState<Boolean>,
    private val biometricLockEnabled: MutableState<Boolean>,
    private val onSetAppLockBiometricEnabled: (Boolean) -> Unit,
    private val showSetPinDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Switch(
            checked = biometricLockEnabled.value,
            onCheckedChange = remember(pinSet, biometricLockEnabled, onSetAppLockBiometricEnabled) {
                { enabled: Boolean ->
                    // Enabling without a PIN asks for a PIN first
                    if (enabled && !pinSet.value) {
                        showSetPinDialog.value = true
                    } else {
                        biometricLockEnabled.value = enabled
                        onSetAppLockBiometricEnabled(enabled)
                    }
                }
            },
            enabled = pinSet.value || biometricLockEnabled.value
        )
    }
}
