/*
 * Shows a preview of the message text in at most four lines of padded 13sp text.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Inhaltslambda für Nachricht-Vorschau (Text) */
internal class ScheduleMessageTextContent(private val text: String) {
    @Composable
    operator fun invoke() {
        // The text is cut to 120 characters plus "…", so a 130-character message shows 121
        // characters. maxLines then clips tall previews with its own ellipsis.
        Text(
            text = text.take(120) + if (text.length > 120) "…" else "",
            modifier = Modifier.padding(10.dp),
            fontSize = 13.sp,
            maxLines = 4,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
