/*
 * Lays out the Tor settings screen as one scrolling column of titled sections, each drawn by a
 * helper that gets only the states and callbacks for its part. The caller owns every MutableState
 * holder and callback, and this function just passes them down, so helpers read and write the
 * shared values directly. The statistics section appears only while the connection status string
 * is "ON", and recomposition adds or removes it as that state changes.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pellavio.app.data.network.TorMode

@Composable
internal fun TorSettingsScreenContent(
    padding: PaddingValues,
    torEnabled: Boolean,
    onTorModeChange: (TorMode) -> Unit,
    showConfirmDisableDialog: MutableState<Boolean>,
    torConnectionStatus: MutableState<String>,
    netDownloadSpeed: MutableState<Long>,
    netUploadSpeed: MutableState<Long>,
    netLatencyMs: MutableState<Int>,
    netRxTotal: MutableState<Long>,
    netTxTotal: MutableState<Long>,
    onionInput: MutableState<String>,
    onionAddress: String,
    onOnionAddressChange: (String) -> Unit,
    onFetchOnionAddress: () -> Unit,
    homeInput: MutableState<String>,
    homeServerUrl: String,
    onHomeServerUrlChange: (String) -> Unit
) {
    // The scaffold padding comes before verticalScroll, so the scroll area stays inside it, while
    // the 8 dp top padding comes after, so it sits inside the scrolled content and scrolls away
    // with it.
    Column(
        modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(top = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Surface(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.secondaryContainer) { torSettingsSurfaceContent() }
        Spacer(Modifier.height(8.dp)); SettingsSection("Tor-Netzwerk") { torSettingsTorSection(torEnabled, onTorModeChange, showConfirmDisableDialog, torConnectionStatus) }
        // The check is an exact, case-sensitive match on "ON". For any other value the section and
        // its trailing spacer are both skipped, so the gap before the onion section stays 8 dp
        // either way.
        Spacer(Modifier.height(8.dp)); if (torConnectionStatus.value == "ON") { SettingsSection("Netzwerk-Statistiken") { torSettingsStatsSection(netDownloadSpeed, netUploadSpeed, netLatencyMs, netRxTotal, netTxTotal) }; Spacer(Modifier.height(8.dp)) }
        SettingsSection("Server .onion-Adresse") { torSettingsOnionSection(onionInput, onionAddress, onOnionAddressChange, onFetchOnionAddress) }
        Spacer(Modifier.height(8.dp)); SettingsSection("Backup-Server (Load Balancing)") { torSettingsHomeSection(homeInput, homeServerUrl, onHomeServerUrlChange) }
        Spacer(Modifier.height(16.dp))
    }
}
