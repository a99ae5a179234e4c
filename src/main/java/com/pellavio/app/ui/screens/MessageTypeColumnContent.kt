/*
 * Shows a choice between two chips that writes one of two fixed strings, "message" or
 * "notification", into a MutableState owned by the caller. Each chip reads that state for its
 * selected flag and its check icon, so the whole row redraws whenever the value changes. The
 * caller sets the starting value, and any other string leaves both chips unselected until one is
 * tapped.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Message type ──────────────────────────────────────────────────────────

@Composable
fun ColumnScope.MessageTypeSelector(
    messageType: MutableState<String>,
) {
    // The 16dp padding frames the heading, a 10dp gap and the chip row, stacked top to bottom.
    Column(
        modifier            = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Art der Mitteilung",
            fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(10.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment     = Alignment.Top,
        ) {
            // Tapping a chip that is already selected writes the same value again, so the chips
            // act as a radio pair and selection can never be cleared. The check icon is passed
            // only while the chip is selected; otherwise null leaves it without an icon.
            FilterChip(
                selected = messageType.value == "message",
                onClick  = { messageType.value = "message" },
                label    = { Text("Nachricht") },
                leadingIcon = if (messageType.value == "message") {
                    { Icon(Icons.Default.Check, null, Modifier.size(16.dp)) }
                } else null,
            )
            // Mirrors the first chip for "notification"; both literals must match exactly what
            // readers of messageType compare against.
            FilterChip(
                selected = messageType.value == "notification",
                onClick  = { messageType.value = "notification" },
                label    = { Text("Mitteilung") },
                leadingIcon = if (messageType.value == "notification") {
                    { Icon(Icons.Default.Check, null, Modifier.size(16.dp)) }
                } else null,
            )
        }
    }
}
