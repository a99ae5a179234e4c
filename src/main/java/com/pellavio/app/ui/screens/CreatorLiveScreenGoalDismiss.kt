/*
 * Shows a cancel button for the goal dialog that only hides the dialog. The typed inputs and any
 * saved goal values stay as they were.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class CreatorLiveScreenGoalDismiss(private val showGoalDialog: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        val onClick: () -> Unit = remember {
            {
                showGoalDialog.value = false
            }
        }
        TextButton(onClick = onClick) {
            Text("Abbrechen")
        }
    }
}
