/*
 * Renders the announcement message editor: a bold heading, a multi-line outlined text field and a
 * character counter, all bound to one caller-owned MutableState<String>. Each edit is written
 * straight back into that state, and the counter re-reads its length whenever the field
 * recomposes.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class LetheTeamAnnouncementMessageContent(
    private val content: MutableState<String>
) {

    /**
     * Declared as a ColumnScope extension, so it can only be called from inside a caller's Column.
     */
    @Composable
    fun ColumnScope.Content() {
        androidx.compose.foundation.layout.Column(
            modifier = Modifier
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            androidx.compose.material3.Text(
                text = "Nachricht",
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
            androidx.compose.foundation.layout.Spacer(Modifier.height(10.dp))
            // The field holds no text of its own and shows whatever content holds; it grows from
            // at least 120dp up to 10 visible lines.
            OutlinedTextField(
                value = content.value,
                onValueChange = { content.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 120.dp),
                placeholder = { androidx.compose.material3.Text(
                    text = "Schreiben Sie Ihre Bekanntmachung...",
                    fontSize = 14.sp
                ) },
                maxLines = 10,
                shape = RoundedCornerShape(12.dp)
            )
            // Read on each recomposition, so typing "Hallo" makes the counter show "5 / 4000".
            val charCount = content.value.length
            // align(Alignment.End) resolves against the inner Column's scope, which pushes the
            // counter to the right edge under the field.
            androidx.compose.material3.Text(
                text = "$charCount / 4000",
                modifier = Modifier
                    .align(Alignment.End)
                    .padding(top = 4.dp),
                color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                fontSize = 11.sp
            )
        }
    }
}
