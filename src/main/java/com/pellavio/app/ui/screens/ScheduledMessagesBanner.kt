/*
 * Draws a one-line row that says how many scheduled messages exist, with a button that opens the
 * scheduled-messages dialog. The list is read only for its size. The dialog is shown by whatever
 * code observes showScheduledMessagesDialogState, which this banner only ever sets to true and
 * never resets.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.data.network.ScheduledMessageItem

class ScheduledMessagesBanner(
    private val scheduledMessages: List<ScheduledMessageItem>,
    private val showScheduledMessagesDialogState: MutableState<Boolean>,
) {
    /**
     * Nothing here hides the row when the list is empty, so a size of zero still renders.
     */
    @Composable
    operator fun invoke() {
        // Scheduled messages banner
                Row(
                    modifier = Modifier
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The icon is decorative, so it has no content description.
                        Icon(
                            Icons.Default.Schedule,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = MaterialTheme.colorScheme.onSecondaryContainer,
                        )
                        Spacer(Modifier.width(6.dp))
                        // The plural suffix is added for every count except one. A count of 1
                        // gives "1 geplante Nachricht", while 0 or 3 give "0 geplante Nachrichten"
                        // or "3 geplante Nachrichten". The weight lets the text fill the width
                        // left over after the icon, spacer and button.
                        Text(
                            text = "${scheduledMessages.size} geplante Nachricht${if (scheduledMessages.size != 1) "en" else ""}",
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onSecondaryContainer,
                            fontSize = 13.sp,
                        )
                        // The button only raises the flag, so repeated taps while the flag is
                        // already true change nothing.
                        TextButton(
                            onClick = { showScheduledMessagesDialogState.value = true },
                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
                        ) {
                            Text("Anzeigen", color = MaterialTheme.colorScheme.onSecondaryContainer, fontSize = 12.sp)
                        }
                    }
                }
}
