/*
 * Lays out the body of the goal dialog: a hint, three text fields and, while a goal is active, a
 * button that turns the goal off. The fields are bound to input states the caller owns. Typing
 * writes into those states at once, and the two number fields keep only digits. A separate submit
 * step later reads and parses whatever text those states hold. Removing the goal also closes the
 * dialog.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

class CreatorLiveScreenGoalFields(
    private val goalLabelInput: MutableState<String>,
    private val goalTargetInput: MutableState<String>,
    private val goalCurrentInput: MutableState<String>,
    private val goalEnabled: MutableState<Boolean>,
    private val showGoalDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                "Zeige einen Fortschrittsbalken im Stream (z. B. Follower oder Sparks).",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // The handlers are remembered without keys, so each lambda built on first composition,
            // with the state objects it captured, is reused on every recomposition.
            val onLabelChange: (String) -> Unit = remember {
                { it: String -> goalLabelInput.value = it }
            }
            OutlinedTextField(
                value = goalLabelInput.value,
                onValueChange = onLabelChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Bezeichnung") },
                placeholder = { Text("Ziel") },
                singleLine = true
            )
            // Numeric fields keep only digits
            val onTargetChange: (String) -> Unit = remember {
                { it: String -> goalTargetInput.value = it.filter { c -> c.isDigit() } }
            }
            // The digit filter turns pasted text such as "1.5k" into "15". Input with no digits is
            // stored as an empty string, which the submit step treats as not a number.
            OutlinedTextField(
                value = goalTargetInput.value,
                onValueChange = onTargetChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Zielwert") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true
            )
            // The number keyboard only suggests digits, and the filter enforces that for pasted
            // text too.
            val onCurrentChange: (String) -> Unit = remember {
                { it: String -> goalCurrentInput.value = it.filter { c -> c.isDigit() } }
            }
            OutlinedTextField(
                value = goalCurrentInput.value,
                onValueChange = onCurrentChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Aktueller Wert") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true
            )
            // The remove button appears only when a goal is already enabled, so first-time setup
            // shows no remove option.
            if (goalEnabled.value) {
                val onRemove: () -> Unit = remember {
                    {
                        // This hides the goal but leaves the saved label, target, current values
                        // and the inputs unchanged.
                        goalEnabled.value = false
                        showGoalDialog.value = false
                    }
                }
                TextButton(
                    onClick = onRemove,
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                ) {
                    Text("Ziel entfernen")
                }
            }
        }
    }
}
