/*
 * Fills a row-scoped button with a clock icon and the time held in shared state. While no time is
 * picked, it shows a German prompt instead. Reading the state during composition makes the label
 * follow updates.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Inhaltslambda für Uhrzeit-Button (Icon + Text) */
internal class ScheduleTimeLabel(private val pickedTime: MutableState<Pair<Int, Int>?>) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Icon(Icons.Default.Schedule, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(6.dp))
        val time = pickedTime.value
        // The pair is read as hour then minute, each zero-padded to two digits, so (9, 5) prints
        // as 09:05 Uhr.
        Text(if (time != null) String.format("%02d:%02d Uhr", time.first, time.second) else "Uhrzeit wählen")
    }
}
