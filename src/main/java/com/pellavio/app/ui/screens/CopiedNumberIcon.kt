/*
 * Draws the copy icon next to the Lethe number, showing a check mark while the caller-owned
 * copiedNumber state is true and a copy glyph otherwise.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

/**
 * Copy-Icon neben der Lethe-Nummer (Checkmark nach Kopieren).
 */
internal class CopiedNumberIcon(private val copiedNumber: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // The glyph and tint both follow copiedNumber.value, so setting it to true recomposes the
        // icon into a primary-tinted check. Setting it to false restores the copy glyph in
        // onSurface at 0.6 alpha. The description comes from a string resource.
        Icon(
            imageVector = if (copiedNumber.value) Icons.Default.Check else Icons.Default.ContentCopy,
            contentDescription = stringResource(R.string.account_lethe_number_copy),
            tint = if (copiedNumber.value) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
            }
        )
    }
}
