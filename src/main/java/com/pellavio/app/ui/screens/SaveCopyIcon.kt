/*
 * Draws a 16 dp icon for a combined save or copy action from two shared flags: a save icon while
 * editing, a check mark once copyDone is set, and a copy icon otherwise.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
private fun SaveCopyIcon(isEditing: MutableState<Boolean>, copyDone: MutableState<Boolean>) {
    Icon(
        imageVector = when {
            // The order gives editing precedence, so the save icon shows when both flags are true.
            // The description ignores copyDone and keeps the copy label after a copy, while the
            // tint turns green when either flag is set.
            isEditing.value -> Icons.Default.Save
            copyDone.value -> Icons.Default.Check
            else -> Icons.Default.ContentCopy
        },
        contentDescription = if (isEditing.value) "Speichern" else "Kopieren",
        modifier = Modifier.size(16.dp),
        tint = Color(if (isEditing.value || copyDone.value) 0xFF4CAF50 else 0xFFAAAAAA)
    )
}
