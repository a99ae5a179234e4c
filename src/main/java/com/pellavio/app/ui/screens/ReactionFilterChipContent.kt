/*
 * Draws a chip label as padded 14sp text, and the selected flag only switches its color between
 * two Material theme color roles.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Inhaltslambda für Filter-Chip */
internal class ReactionFilterChipContent(private val selected: Boolean, private val label: String) {
    /**
     * Because this is an operator invoke, an instance can be called like a composable lambda, as
     * instance().
     */
    @Composable
    operator fun invoke() {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            fontSize = 14.sp,
            color = if (selected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
