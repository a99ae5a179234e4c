/*
 * Fills the goal dialog's text fields from the current goal values while the dialog is shown.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

fun syncGoalDialogInputs(
    showGoalDialog: MutableState<Boolean>,
    goalLabel: MutableState<String>,
    goalLabelInput: MutableState<String>,
    goalTarget: MutableIntState,
    goalTargetInput: MutableState<String>,
    goalCurrent: MutableIntState,
    goalCurrentInput: MutableState<String>,
) {
    // While the dialog is hidden, the inputs keep their last text. Numbers become decimal strings,
    // so 500 becomes "500".
    if (showGoalDialog.value) {
        goalLabelInput.value = goalLabel.value
        goalTargetInput.value = goalTarget.intValue.toString()
        goalCurrentInput.value = goalCurrent.intValue.toString()
    }
}
