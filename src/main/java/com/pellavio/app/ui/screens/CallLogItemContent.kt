/*
 * Renders one entry of a call history lazy list, chosen by index into items. It resolves the
 * partner's name from the contacts state and derives colour, icon and status text from the call's
 * outcome. It formats the call time and looks up recordings linked to the call in recAssignment.
 * Tapping the row opens the chat through CallSummaryOpenChat. The play button writes the
 * recordings and partner name into two shared MutableStates that feed a recordings dialog.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pellavio.app.R
import com.pellavio.app.data.local.ContactEntity
import com.pellavio.app.data.network.CallRecordingResponse
import com.pellavio.app.ui.MainViewModel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// One row of the call history list: outcome icon, partner name, status, time and an optional recordings button.
class CallLogItemContent(
    private val items: List<CallSummary>,
    private val recAssignment: HashMap<CallSummary, MutableList<CallRecordingResponse>>,
    private val onNavigateToChat: (String) -> Unit,
    private val contacts: State<List<ContactEntity>>,
    private val viewModel: MainViewModel,
    private val recordingsDialogRecs: MutableState<List<CallRecordingResponse>>,
    private val recordingsDialogPartnerName: MutableState<String>
) {
    /**
     * index must be a valid position in items, or the lookup throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val call = items[index]
        // Searches the contact list on each recomposition. With no matching userId, both alias and
        // username are null and the raw chatId is shown.
        val contact = contacts.value.find { it.userId == call.chatId }
        val displayName = contact?.customAlias ?: contact?.username ?: call.chatId
        // Accepted is green, missed and rejected are red, and outgoing unanswered is orange.
        // Because when is used as an expression over the outcome, a new outcome value needs its
        // own branch here and in statusText.
        val outcomeColor = when (call.outcome) {
            CallOutcome.ACCEPTED -> Color(0xFF4CAF50)
            CallOutcome.MISSED -> Color(0xFFF44336)
            CallOutcome.REJECTED -> Color(0xFFF44336)
            CallOutcome.OUTGOING_MISSED -> Color(0xFFFF9800)
        }
        val icon: ImageVector = if (call.isVideo) Icons.Default.Videocam else Icons.Default.Call
        // Cached per timestamp. The pattern has day and month but no year, followed by 24-hour
        // time.
        val timeText = remember(call.timestamp) {
            SimpleDateFormat("dd.MM. HH:mm", Locale.GERMAN).format(Date(call.timestamp))
        }
        // Only accepted calls show a duration, worded by call direction. The other outcomes use
        // fixed strings.
        val statusText = when (call.outcome) {
            CallOutcome.ACCEPTED -> {
                val duration = formatCallDuration(call.durationSeconds)
                if (call.isOutgoing) {
                    stringResource(R.string.contacts_call_outgoing_duration, duration)
                } else {
                    stringResource(R.string.contacts_call_incoming_duration, duration)
                }
            }
            CallOutcome.MISSED -> stringResource(R.string.contacts_call_missed)
            CallOutcome.REJECTED -> stringResource(R.string.contacts_call_rejected)
            CallOutcome.OUTGOING_MISSED -> stringResource(R.string.contacts_call_not_answered)
        }
        // The lookup relies on CallSummary's equals and hashCode. A call with no entry gets an
        // empty list and no play button.
        val linkedRecordings = recAssignment[call] ?: emptyList()
        val hasRecordings = linkedRecordings.isNotEmpty()

        // clickable comes before padding, so the whole padded row is the touch target.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = CallSummaryOpenChat(onNavigateToChat, call))
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = outcomeColor
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column the space left after the icon, the time and the
            // button. Long names and statuses are cut to one line with an ellipsis.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = displayName,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = statusText,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Text(
                text = timeText,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp
            )
            if (hasRecordings) {
                Spacer(Modifier.width(8.dp))
                // Hands this call's recordings and the displayed name to the shared states that
                // feed the recordings dialog.
                IconButton(
                    onClick = {
                        recordingsDialogRecs.value = linkedRecordings
                        recordingsDialogPartnerName.value = displayName
                    },
                    modifier = Modifier.size(32.dp)
                ) {
                    Icon(imageVector = Icons.Default.PlayArrow, contentDescription = null)
                }
            }
        }
        // The 52dp inset equals 16dp padding plus the 24dp icon plus the 12dp spacer, so the
        // divider starts under the text column.
        HorizontalDivider(modifier = Modifier.padding(start = 52.dp))
    }
}
