/*
 * Fills a row-scoped button with an event icon and the date held in shared state, formatted as
 * day.month.year. While nothing is picked, it shows a German prompt instead. The state is read
 * during composition, so writing pickedDate recomposes the label.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Event
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Calendar

/** Inhaltslambda für Datum-Button (Icon + Text) */
internal class ScheduleDateLabel(private val pickedDate: MutableState<Calendar?>) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Icon(Icons.Default.Event, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(6.dp))
        val cal = pickedDate.value
        // Calendar.MONTH is zero-based, hence the +1: day 7 with MONTH 0 prints as 07.01, followed
        // by the four-digit year.
        Text(if (cal != null) String.format("%02d.%02d.%04d", cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR)) else "Datum wählen")
    }
}
