/*
 * Renders the cancel text button. The remembered click lambda is rebuilt only when a different
 * onDismiss arrives, and each click calls onDismiss.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Dismiss-Button-Lambda */
internal class ScheduleMessageDismissButton(private val onDismiss: () -> Unit) {
    @Composable
    operator fun invoke() {
        val onClick: () -> Unit = remember(onDismiss) {
            { onDismiss() }
        }
        TextButton(onClick = onClick) {
            Text("Abbrechen")
        }
    }
}
