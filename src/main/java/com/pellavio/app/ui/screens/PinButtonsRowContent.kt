/*
 * Stacks the PIN action buttons in a right-aligned column. A reset button appears only while a PIN
 * is set, and a second button opens the set-PIN dialog, labelled by PinButtonLabelContent. Both
 * buttons act on MutableState objects that are shared across these composables.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment

internal class PinButtonsRowContent(
    private val biometricLockEnabled: MutableState<Boolean>,
    private val onSetAppLockBiometricEnabled: (Boolean) -> Unit,
    private val onClearAppLockPin: () -> Unit,
    private val pinSet: MutableState<Boolean>,
    private val showSetPinDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // One above the other: side by side they took the row from its text.
        Column(horizontalAlignment = Alignment.End) {
            if (pinSet.value) {
                TextButton(
                    onClick = remember(biometricLockEnabled, onSetAppLockBiometricEnabled, onClearAppLockPin, pinSet) {
                        {
                            // Biometrics are switched off and reported before the PIN is cleared,
                            // so no state is left with biometrics on and no PIN. pinSet is lowered
                            // last, after the callbacks.
                            biometricLockEnabled.value = false
                            onSetAppLockBiometricEnabled(false)
                            onClearAppLockPin()
                            pinSet.value = false
                        }
                    }
                ) { Text("ZURÜCKSETZEN") }
            }
            // remember has no keys, so this lambda keeps the first showSetPinDialog instance for
            // the life of the composition.
            val onSetPinShow = remember { { showSetPinDialog.value = true } }
            TextButton(onClick = onSetPinShow) {
                with(PinButtonLabelContent(pinSet)) { this@TextButton.invoke() }
            }
        }
    }
}
