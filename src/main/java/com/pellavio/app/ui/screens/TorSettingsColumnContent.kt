/*
 * Lays out a padded column of network statistics in two rows separated by a divider: download
 * speed, upload speed and latency on top, and total received and sent bytes below. Every value is
 * read from caller-owned MutableState, so the tiles recompose whenever the caller writes new
 * numbers. Speeds and totals are formatted by formatTorSpeed and formatTorBytes, while latency is
 * formatted and coloured here.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.TorSettingsColumnContent(
    netDownloadSpeed: MutableState<Long>,
    netUploadSpeed: MutableState<Long>,
    netLatencyMs: MutableState<Int>,
    netRxTotal: MutableState<Long>,
    netTxTotal: MutableState<Long>
) {
    // The inner Column carries the padding and start alignment, and the ColumnScope receiver means
    // this can only be called from inside another Column.
    Column(modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {

        // Download, Upload + Latenz
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            TorStatTile(
                icon = Icons.Default.ArrowDownward,
                label = "Download",
                value = formatTorSpeed(netDownloadSpeed.value),
                color = MaterialTheme.colorScheme.primary
            )
            TorStatTile(
                icon = Icons.Default.ArrowUpward,
                label = "Upload",
                value = formatTorSpeed(netUploadSpeed.value),
                color = MaterialTheme.colorScheme.tertiary
            )

            // Latenz
            val latency = netLatencyMs.value
            // A negative latency is rendered as a dash instead of a number, so -1 shows "–" while
            // 0 shows "0 ms".
            val latencyText = if (latency >= 0) "$latency ms" else "–"
            // Farbe je nach Latenz: grün < 500ms, orange < 1500ms, rot >= 1500ms
            val latencyColor = when {
                // The negative case must come first because when takes the first match, and a
                // negative value would otherwise satisfy latency < 500 and turn green.
                latency < 0 -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.35f)
                latency < 500 -> Color(0xFF4CAF50)
                // The upper bounds are exclusive: 499 is green, 500 and 1499 are orange, and 1500
                // is red.
                latency < 1500 -> Color(0xFFFF9800)
                else -> Color(0xFFF44336)
            }
            TorStatTile(
                icon = Icons.Default.Timer,
                label = "Latenz",
                value = latencyText,
                color = latencyColor
            )
        }

        Spacer(modifier = Modifier.height(12.dp))
        HorizontalDivider()
        // Matching spacers above and below the divider leave the same gap on both sides.
        Spacer(modifier = Modifier.height(12.dp))

        // Gesamttraffic
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            // Received totals reuse the primary colour of the download tile and sent totals the
            // tertiary colour of the upload tile, so each direction keeps one colour across both
            // rows.
            TorStatTile(
                icon = Icons.Default.Download,
                label = "Gesamt ↓",
                value = formatTorBytes(netRxTotal.value),
                color = MaterialTheme.colorScheme.primary
            )
            TorStatTile(
                icon = Icons.Default.Upload,
                label = "Gesamt ↑",
                value = formatTorBytes(netTxTotal.value),
                color = MaterialTheme.colorScheme.tertiary
            )
        }
    }
}
