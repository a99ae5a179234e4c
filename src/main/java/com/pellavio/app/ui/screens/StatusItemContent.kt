/*
 * Renders the status share row followed by an inset divider, with its selection held in a
 * MutableState owned by the caller.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class StatusItemContent(
    private val selectedStatus: MutableState<Boolean>,
) {
        @Composable
        operator fun invoke(itemScope: LazyItemScope) {
            // Reading through the delegate subscribes this composition to selectedStatus, so a
            // toggle recomposes the row.
            val selected by selectedStatus
            // Clicking stores the opposite of the value read here, turning true into false and
            // back.
            StatusShareItem(selected = selected, onClick = { selectedStatus.value = !selected })
            // The divider starts 72dp in from the leading edge and uses outlineVariant at half its
            // alpha, 0.5dp thick.
            HorizontalDivider(
                modifier = Modifier.padding(start = 72.dp),
                thickness = 0.5.dp,
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
            )
        }
    }
