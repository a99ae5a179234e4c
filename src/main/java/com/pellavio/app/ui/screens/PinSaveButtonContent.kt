/*
 * Checks the entered and confirmed PIN and writes the reason for any failure to pinError. On
 * success it hands the PIN to the save callback, marks a PIN as set, closes the dialog, and clears
 * both fields and the error.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PinSaveButtonContent(
    private val onSaveAppLockPin: (String) -> Unit,
    private val pinSet: MutableState<Boolean>,
    private val pinInput: MutableState<String>,
    private val pinError: MutableState<String?>,
    private val pinConfirm: MutableState<String>,
    private val showSetPinDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = remember(onSaveAppLockPin, pinSet) {
                {
                    val pinStr = pinInput.value
                    val confirmStr = pinConfirm.value
                    // Length is checked before matching, so "12" typed twice reports the length
                    // error. Only the first failing check is shown, and the fields keep their
                    // text.
                    when {
                        pinStr.length < 4 -> pinError.value = "PIN muss mindestens 4 Stellen haben."
                        pinStr != confirmStr -> pinError.value = "PINs stimmen nicht überein."
                        else -> {
                            onSaveAppLockPin(pinStr)
                            pinSet.value = true
                            showSetPinDialog.value = false
                            pinInput.value = ""
                            pinConfirm.value = ""
                            pinError.value = null
                        }
                    }
                }
            }
        ) { Text("SPEICHERN") }
    }
}
