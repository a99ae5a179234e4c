/*
 * When tapped, copies the goal dialog's inputs into the live goal values, turns the goal on and
 * closes the dialog. The raw strings are parsed only here, so the text fields hold unvalidated
 * edits until then.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class CreatorLiveScreenGoalSubmit(
    private val goalLabelInput: MutableState<String>,
    private val goalLabel: MutableState<String>,
    private val goalTargetInput: MutableState<String>,
    private val goalTarget: MutableIntState,
    private val goalCurrentInput: MutableState<String>,
    private val goalCurrent: MutableIntState,
    private val goalEnabled: MutableState<Boolean>,
    private val showGoalDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        val onClick: () -> Unit = remember {
            {
                goalLabel.value = goalLabelInput.value.ifBlank { "Ziel" }
                // Falls back to 1000 if the target is not a number; otherwise at least 1
                goalTarget.intValue = goalTargetInput.value.toIntOrNull()?.coerceAtLeast(1) ?: 1000
                // For the target, "0" gives 1 and "" gives 1000. The current value has no lower
                // bound and no cap against the target, and an entry beyond Int range parses to
                // null and so becomes 0.
                goalCurrent.intValue = goalCurrentInput.value.toIntOrNull() ?: 0
                goalEnabled.value = true
                showGoalDialog.value = false
            }
        }
        Button(onClick = onClick) {
            Text("Speichern")
        }
    }
}
