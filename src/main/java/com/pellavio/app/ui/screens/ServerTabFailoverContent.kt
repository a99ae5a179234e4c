/*
 * Renders the failover controls for a server tab: a row of three actions and, when there is
 * something to show, a scrolling log panel. Status and Recover call their callbacks directly,
 * while Promote only sets the shared showPromoteConfirm flag and leaves the promotion itself to
 * whatever reads that flag. All three buttons are disabled while failoverRunning is true. The log
 * panel auto-scrolls to the newest line and offers a clear button only after the run has finished.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The caller owns the running flag, the log and the confirm flag; the only state kept here is the
 * remembered list scroll position.
 */
@Composable
internal fun ColumnScope.ServerTabFailoverContent(
    failoverRunning: Boolean,
    failoverLog: List<String>,
    onFailoverStatus: () -> Unit,
    onFailoverRecover: () -> Unit,
    showPromoteConfirm: MutableState<Boolean>,
    onClearFailoverLog: () -> Unit,
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(
                onClick = onFailoverStatus,
                enabled = !failoverRunning,
                modifier = Modifier.weight(1f),
            ) { Text("Status") }
            // Promote starts nothing itself: it raises showPromoteConfirm so a confirmation step
            // can run first, and it is tinted with the theme's error color.
            Button(
                onClick = { showPromoteConfirm.value = true },
                enabled = !failoverRunning,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                ),
            ) { Text("Promote") }
            OutlinedButton(
                onClick = onFailoverRecover,
                enabled = !failoverRunning,
                modifier = Modifier.weight(1f),
            ) { Text("Recover") }
        }

        // The panel hides only when nothing is running and the log is empty; for example, a run
        // with zero lines still shows the panel with the placeholder.
        if (failoverRunning || failoverLog.isNotEmpty()) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 80.dp, max = 260.dp)
                    .background(Color(0xFF0D1117), RoundedCornerShape(8.dp))
                    .padding(8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The scroll state is remembered inside the Box, so it resets whenever the panel
                // leaves the composition.
                val logScrollState = rememberLazyListState()
                // Keep the newest log line in view
                LaunchedEffect(failoverLog.size) {
                    // Keyed on the size, this reruns only when lines are added or removed; the
                    // guard avoids scrolling to index -1 after the log is cleared.
                    if (failoverLog.isNotEmpty()) {
                        logScrollState.animateScrollToItem(failoverLog.size - 1)
                    }
                }
                LazyColumn(
                    state = logScrollState,
                ) {
                    // The placeholder exists only before the first line arrives, so once lines
                    // exist, index size - 1 points at the last log line.
                    if (failoverRunning && failoverLog.isEmpty()) {
                        item {
                            Text("Running…", color = Color.Gray, fontSize = 12.sp)
                        }
                    }
                    items(failoverLog) { line ->
                        Text(line, color = Color.LightGray, fontFamily = FontFamily.Monospace, fontSize = 11.sp)
                    }
                }
                // Clearing is offered only after the run ends, and the button overlays the list's
                // top-right corner.
                if (!failoverRunning && failoverLog.isNotEmpty()) {
                    IconButton(
                        onClick = onClearFailoverLog,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .size(24.dp),
                    ) {
                        Icon(Icons.Default.Close, contentDescription = "Clear log", tint = Color.Gray)
                    }
                }
            }
        }
    }
}
