/*
 * Lays out the body of the reactions dialog: a header with the title and a close button, a
 * sideways-scrolling row of filter chips, a divider and a height-capped list of reaction rows.
 * Chip taps write the chosen emoji, or null for all, into the shared selectedEmoji state. Which
 * chip is highlighted is decided by the separately passed activeEmoji. The list draws one
 * ReactionDetailsItem per index of entries and passes user taps straight to onUserClick.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * entries is the list that is shown. allEntries only supplies the total on the first chip, and
 * byEmoji supplies one chip per emoji, with its id count, in list order.
 */
internal class ReactionDetailsDialogSurfaceContent(
    private val entries: List<Pair<String, String>>,
    private val resolveUser: (String) -> ReactionUser,
    private val onUserClick: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val allEntries: List<Pair<String, String>>,
    private val activeEmoji: String?,
    private val byEmoji: List<Pair<String, List<String>>>,
    private val selectedEmoji: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        androidx.compose.foundation.layout.Column(
            modifier = Modifier.padding(vertical = 16.dp),
        ) {
            Row(
                modifier = Modifier.padding(start = 20.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the title all the free width, which pushes the close button to
                // the row's end.
                Text(
                    text = "Reaktionen",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                IconButton(onClick = onDismiss) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Schließen",
                        modifier = Modifier.size(20.dp),
                    )
                }
            }
            // horizontalScroll comes before padding, so the padding scrolls with the chips and a
            // long row of chips overflows sideways instead of wrapping.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Highlighted only while activeEmoji is null, and a tap clears selectedEmoji. Its
                // count is allEntries.size, so 5 reactions spread over 2 emojis show 5.
                ReactionFilterChip(
                    label = "Alle ${allEntries.size}",
                    selected = activeEmoji == null,
                    onClick = { selectedEmoji.value = null },
                )
                // A pair whose id list is [a, b] gets a label ending in 2. A tap stores that
                // emoji, and the chip is highlighted when activeEmoji equals it.
                byEmoji.forEach { (emoji, ids) ->
                    ReactionFilterChip(
                        label = "$emoji ${ids.size}",
                        selected = activeEmoji == emoji,
                        onClick = { selectedEmoji.value = emoji },
                    )
                }
            }
            HorizontalDivider(
                modifier = Modifier.padding(top = 8.dp),
            )
            // The list grows with its rows up to 380dp and scrolls after that. LazyColumn needs
            // unique keys, so each first|second string may occur only once in entries, and a
            // repeated pair makes it fail.
            LazyColumn(modifier = Modifier.heightIn(max = 380.dp)) {
                // Key combines emoji and user id so each reaction row stays stable.
                items(
                    count = entries.size,
                    key = { entries[it].first + "|" + entries[it].second },
                ) { i ->
                    ReactionDetailsItem(
                        entries = entries,
                        index = i,
                        resolveUser = resolveUser,
                        onUserClick = onUserClick,
                    )
                }
            }
        }
    }
}
