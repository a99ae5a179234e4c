/*
 * Renders the server tab of an admin settings screen as a series of rows: server log, backend
 * restart, restart console, TURN relay restart, SMS gateway status and a database check button.
 * The class holds no state of its own; every value comes in through the constructor and every
 * action goes back out through a callback. The one exception is showSmsBroadcastDialogState, which
 * is written here and read by whoever created it. The caller must invoke Content inside a Column,
 * because it is a ColumnScope extension. It must also rebuild the class with fresh values whenever
 * logs or statuses change.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material.icons.filled.Router
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.pellavio.app.data.network.ServiceStatus
import com.pellavio.app.data.network.SmsGatewayStatusResponse

// ─── Sub-component: Server Tab – bündelt alle Server-Sektionen ─────────────
internal class ServerTabColumnContent(
    private val adminLogs: List<String>,
    private val restartLog: List<String>,
    private val smsGatewayStatus: SmsGatewayStatusResponse?,
    private val onShowLogViewer: () -> Unit,
    private val serverStatus: ServiceStatus,
    private val onShowRestartConfirm: () -> Unit,
    private val isRestarting: Boolean,
    private val onClearRestartLog: () -> Unit,
    private val consoleListState: LazyListState,
    private val turnStatus: ServiceStatus,
    private val onShowRestartTurnConfirm: () -> Unit,
    private val showSmsBroadcastDialogState: MutableState<Boolean>,
    private val onRefreshSmsGatewayStatus: () -> Unit,
    private val onRestartSmsGateway: () -> Unit,
    private val onHealDatabase: () -> Unit
) {

    /**
     * Declared as a ColumnScope extension so the rows stack straight into the caller's Column.
     * Outside such a scope it cannot be called.
     */
    @Composable
    fun ColumnScope.Content() {

    // ── Server-Log (Admin) ──────────────────────────────────────────
    SettingsItem(
        Icons.AutoMirrored.Filled.Article,
        "Server-Log",
        if (adminLogs.isNotEmpty()) "${adminLogs.size} Einträge" else "Tippen zum Öffnen",
    ) {
        // The subtitle above shows the entry count, for example "12 Einträge" for twelve lines,
        // and falls back to a hint when the list is empty. This button only forwards to
        // onShowLogViewer.
        IconButton(onClick = onShowLogViewer, modifier = Modifier.size(32.dp)) {
            Icon(Icons.AutoMirrored.Filled.Article, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.primary)
        }
    }
    HorizontalDivider()

    // ── Backend-Neustart ────────────────────────────────────────────
    SettingsItem(
        Icons.Default.RestartAlt,
        "Server neu starten",
        "Startet den Backend-Prozess neu",
    ) {
        // The button only opens a confirmation through onShowRestartConfirm and does not restart
        // anything itself. It is disabled while serverStatus is STARTING, so no second restart can
        // be requested during a start.
        Button(
            onClick        = onShowRestartConfirm,
            enabled        = serverStatus != ServiceStatus.STARTING,
            colors         = ButtonDefaults.buttonColors(containerColor = BrandOrange),
            modifier       = Modifier.padding(end = 4.dp),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
        ) { Text("Neustart", fontSize = 11.sp, color = BrandWhite) }
    }
    // The whole console block, including its leading divider, exists only while restartLog has
    // entries. An empty list removes it entirely rather than showing an empty box.
    if (restartLog.isNotEmpty()) {
        HorizontalDivider()
        val consoleFg = Color(0xFF4CAF50)
        Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The spinner shows only during a restart, marking the console as still
                    // receiving lines.
                    if (isRestarting) {
                        CircularProgressIndicator(modifier = Modifier.size(14.dp), color = consoleFg, strokeWidth = 2.dp)
                        Spacer(Modifier.width(6.dp))
                    }
                    Text(
                        "Konsole", color = consoleFg, fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace,
                    )
                }
                // The clear button is hidden while isRestarting is true, so the log cannot be
                // wiped in the middle of a restart.
                if (!isRestarting) IconButton(onClick = onClearRestartLog, modifier = Modifier.size(24.dp)) {
                    Icon(Icons.Default.Close, null, tint = TextMuted, modifier = Modifier.size(14.dp))
                }
            }
            Spacer(Modifier.height(4.dp))
            // The height is bounded between 80 and 220 dp. Longer logs do not grow the row but
            // scroll inside the LazyColumn.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 80.dp, max = 220.dp)
                    .background(Color(0xFF0D1117), RoundedCornerShape(8.dp))
                    .padding(8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // consoleListState is passed in rather than created here. The caller therefore
                // owns the scroll position and can move it, for example to the newest line, as
                // restartLog grows.
                LazyColumn(state = consoleListState) {
                    items(restartLog) { line ->
                        val col  = when {
                            line.contains("✓") -> Color(0xFF6AAB73)
                            line.contains("✗") -> Color(0xFFCC4444)
                            line.contains("▶") -> Color(0xFF5B9BD5)
                            line.contains("⚠") -> Color(0xFFFFAA33)
                            line.contains("...") -> Color(0xFF9E9E9E)
                            else               -> Color(0xFFCCCCCC)
                        }
                        Text(
                            line, color = col, fontSize = 11.sp,
                            fontFamily = FontFamily.Monospace, modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
        }
    }
    // This divider is drawn whether or not the console is shown, so the TURN row is always
    // separated from the rows above.
    HorizontalDivider()

    // ── TURN neu starten ────────────────────────────────────────────
    SettingsItem(
        Icons.Default.Router,
        "Relay-Server neu starten",
        "Startet den TURN/STUN-Server (Coturn) neu",
    ) {
        // Same pattern as the backend restart: the button only asks for confirmation and is
        // disabled while turnStatus is STARTING.
        Button(
            onClick        = onShowRestartTurnConfirm,
            enabled        = turnStatus != ServiceStatus.STARTING,
            colors         = ButtonDefaults.buttonColors(containerColor = BrandOrange),
            modifier       = Modifier.padding(end = 4.dp),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
        ) { Text("Neustart", fontSize = 11.sp, color = BrandWhite) }
    }
    HorizontalDivider()

    // SMS-Gateway — Status + Neustart
    SettingsItem(
        Icons.Default.Sms,
        "SMS-Gateway",
        when {
            // Because smsGatewayStatus is a private val, this null check smart-casts it for the
            // branches below. Null shows a prompt to refresh instead of a status.
            smsGatewayStatus == null -> "Status unbekannt – tippen zum Aktualisieren"
            // Traced cases: active and reachable with queueSize 3 gives "Aktiv · Queue: 3". Active
            // but unreachable gives the next branch. Inactive gives "Dienst inaktiv" whatever
            // gatewayReachable holds.
            smsGatewayStatus.isActive && smsGatewayStatus.gatewayReachable ->
                "Aktiv · Queue: ${smsGatewayStatus.queueSize}"
            smsGatewayStatus.isActive && !smsGatewayStatus.gatewayReachable ->
                "Dienst läuft, Gateway nicht erreichbar"
            else -> "Dienst inaktiv"
        },
        onClick = { showSmsBroadcastDialogState.value = true },
    ) {
        // Tapping the row itself sets the shared dialog flag to true, while these trailing
        // controls act on the gateway directly. Refresh calls onRefreshSmsGatewayStatus. Neustart
        // calls onRestartSmsGateway with no confirmation step and no enabled condition.
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onRefreshSmsGatewayStatus, modifier = Modifier.size(32.dp)) {
                Icon(Icons.Default.Refresh, null, Modifier.size(14.dp), tint = MaterialTheme.colorScheme.primary)
            }
            Button(
                onClick        = onRestartSmsGateway,
                colors         = ButtonDefaults.buttonColors(containerColor = BrandOrange),
                modifier       = Modifier.padding(end = 4.dp),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
            ) { Text("Neustart", fontSize = 11.sp, color = BrandWhite) }
        }
    }
    HorizontalDivider()

        // The database action sits in its own padded Column after the last divider, outside the
        // SettingsItem rows.
        Column(Modifier.padding(16.dp)) {
    // The button only forwards to onHealDatabase. Any progress or result display is left to the
    // caller.
    OutlinedButton(onClick = onHealDatabase, modifier = Modifier.fillMaxWidth()) {
        Text("📊 Datenbank prüfen & optimieren", fontWeight = FontWeight.Medium)
    }
}}}
