/*
 * Draws the copy icon next to the LetheID, switching between a check mark and a copy glyph
 * according to a Boolean state that the caller owns.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Copy-Icon neben der LetheID (Checkmark nach Kopieren).
 */
internal class CopiedLetheIcon(private val copiedLethe: MutableState<Boolean>) {
    /**
     * Reading copiedLethe.value during composition subscribes the icon to that state. When the
     * caller sets it to true, the icon recomposes into a primary-tinted check. When it is false,
     * the icon shows the copy glyph in onSurface at 60% alpha.
     */
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = if (copiedLethe.value) Icons.Default.Check else Icons.Default.ContentCopy,
            contentDescription = "LetheID kopieren",
            tint = if (copiedLethe.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
        )
    }
}
