/*
 * Shows the settings for the two peer-to-peer modes: local mesh mode and internet P2P. Each has a
 * switch that reads the passed UserPreferences state and writes back through the view model. The
 * mesh status row combines that preference with the mesh manager's live isActive flow, so it can
 * show a starting state between switching on and the manager reporting active. A note counts the
 * contacts for whom P2P is turned off individually.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Hub
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pellavio.app.R
import com.pellavio.app.data.local.UserPreferences
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.setDecentralizedMode
import com.pellavio.app.ui.theme.topBarTitleColor
import kotlinx.coroutines.launch

/**
 * Dezentrales Netzwerk: der Mesh-Modus im lokalen Netz (Geräte finden sich ohne Server; Bilder und
 * Videos sind dann gesperrt) und direkte P2P-Verbindungen über das Internet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DecentralizedSettingsScreen(
    viewModel: MainViewModel,
    userPrefs: State<UserPreferences>,
    onNavigateBack: () -> Unit,
) {
    // setDecentralizedMode is launched in this scope, which is tied to the composition, so leaving
    // the screen cancels a launch that is still running.
    val scope = rememberCoroutineScope()
    // Neither switch keeps local state; each only moves once the changed preference comes back
    // through userPrefs and recomposes the screen.
    val prefs = userPrefs.value
    // collectAsState recomposes the screen whenever the mesh manager's flow emits, independently
    // of the stored preference.
    val meshActive by viewModel.p2pMeshManager.isActive.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_settings_p2p_title)) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.general_back))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    navigationIconContentColor = MaterialTheme.colorScheme.onSurface,
                    titleContentColor = topBarTitleColor(),
                ),
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(top = 8.dp),
        ) {
            Text(
                stringResource(R.string.app_settings_p2p_subtitle),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            SettingsSection("Lokales Netz") {
                // This subtitle follows the stored preference, not whether the mesh is actually
                // running; the status row below reports that.
                SettingsItem(
                    icon = Icons.Default.Hub,
                    title = "Dezentraler Modus",
                    subtitle = if (prefs.decentralizedMode) {
                        "Geräte im selben Netz finden sich direkt – Bilder und Videos sind gesperrt"
                    } else {
                        "Aus – alles läuft über den Server"
                    },
                    trailing = {
                        Switch(
                            checked = prefs.decentralizedMode,
                            onCheckedChange = { enabled -> scope.launch { setDecentralizedMode(viewModel, enabled) } },
                        )
                    },
                )
                HorizontalDivider()
                SettingsItem(
                    icon = Icons.Default.Wifi,
                    title = "Mesh-Status",
                    subtitle = when {
                        // The order of the branches matters: an active mesh wins even if the
                        // preference is already off. Active/off shows Aktiv, inactive/on shows
                        // Wird gestartet, and inactive/off shows Inaktiv.
                        meshActive -> "Aktiv – dieses Gerät ist im lokalen Netz sichtbar"
                        prefs.decentralizedMode -> "Wird gestartet …"
                        else -> "Inaktiv"
                    },
                )
            }
            Spacer(Modifier.height(16.dp))
            SettingsSection("Internet") {
                // Unlike mesh mode, this switch calls the view model directly, without the local
                // coroutine scope.
                SettingsItem(
                    icon = Icons.Default.Public,
                    title = "P2P über das Internet",
                    subtitle = if (prefs.p2pInternetEnabled) {
                        "Chats laufen wenn möglich direkt zwischen den Geräten"
                    } else {
                        "Aus – Nachrichten gehen über den Server"
                    },
                    trailing = {
                        Switch(
                            checked = prefs.p2pInternetEnabled,
                            onCheckedChange = { enabled -> viewModel.setP2pInternetEnabled(enabled) },
                        )
                    },
                )
                // Only the size of p2pDisabledContacts is shown, and the divider and the note are
                // left out entirely when it is empty.
                if (prefs.p2pDisabledContacts.isNotEmpty()) {
                    HorizontalDivider()
                    Text(
                        "Für ${prefs.p2pDisabledContacts.size} Kontakte ist P2P einzeln ausgeschaltet.",
                        modifier = Modifier.padding(start = 56.dp, end = 16.dp, top = 8.dp, bottom = 12.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // Adds bottom space so the last section does not end flush with the end of the scroll.
            Spacer(Modifier.height(32.dp))
        }
    }
}
