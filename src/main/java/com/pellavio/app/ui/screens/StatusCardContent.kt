/*
 * Lays out one status message beside an OK button in a padded row, and the button asks the view
 * model to clear the status.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.pellavio.app.ui.MainViewModel

internal class StatusCardContent(
    private val msg: String,
    private val viewModel: MainViewModel,
) {
    @Composable
    operator fun invoke(
        columnScope: ColumnScope,
    ) {
        Row(
            modifier =
                Modifier
                    .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the message whatever width the button leaves, so a long message
            // wraps instead of pushing OK out of the row.
            Text(
                text = msg,
                modifier = Modifier.weight(1f),
                color =
                    if (msg.startsWith("✓")) {
                        // The same "✓" prefix test used for the card background picks green text
                        // for success; any other message, even an empty one, uses the
                        // error-container text colour.
                        Color(0xFF81C784)
                    } else {
                        MaterialTheme.colorScheme.onErrorContainer
                    },
            )
            TextButton(
                onClick = { viewModel.clearStatus() },
                content = { Text("OK") },
            )
        }
    }
}
