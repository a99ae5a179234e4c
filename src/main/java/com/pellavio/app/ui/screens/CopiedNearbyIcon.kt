/*
 * Draws the copy icon next to the NearbyID, switching between a check mark and a copy glyph
 * according to a caller-owned Boolean state.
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
 * Copy-Icon neben der NearbyID (Checkmark nach Kopieren).
 */
internal class CopiedNearbyIcon(private val copiedNearby: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // Because both the glyph and the tint read copiedNearby.value, a single state change
        // updates both together. True gives a primary check, and false gives a copy glyph in
        // onSurface at 60% alpha.
        Icon(
            imageVector = if (copiedNearby.value) Icons.Default.Check else Icons.Default.ContentCopy,
            contentDescription = "NearbyID kopieren",
            tint = if (copiedNearby.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
        )
    }
}
