/*
 * Renders the audio settings screen: two radio lists for quality and output channel, and a switch
 * for the Bluetooth headset. The screen keeps no selection of its own. Every row and the switch
 * show the values from `userPrefs`. A tap launches a coroutine on the screen's scope that calls
 * the matching suspending `MainViewModel` setter. The control moves only after the stored
 * preferences emit the new value and the screen recomposes. The two option tables pair each stored
 * key with a title and a description, and `AudioChoiceList` draws the radio list for either table.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pellavio.app.R
import com.pellavio.app.data.local.UserPreferences
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.setAudioOutputChannel
import com.pellavio.app.ui.setAudioQuality
import com.pellavio.app.ui.setBluetoothHeadsetEnabled
import com.pellavio.app.ui.theme.topBarTitleColor
import kotlinx.coroutines.launch

/** Wählbare Audio-Qualitäten (gespeicherter Wert zu Anzeige). */
internal val AUDIO_QUALITY_OPTIONS = listOf(
    "AUTO" to ("Automatisch" to "Passt sich der Verbindung an"),
    "HIGH" to ("Hoch" to "Beste Klangqualität, mehr Datenverbrauch"),
    "LOW" to ("Datensparend" to "Geringere Qualität für langsame Verbindungen"),
)

/** Wählbare Ausgänge für Sprachnachrichten und Anrufe (gespeicherter Wert zu Anzeige). */
internal val AUDIO_OUTPUT_OPTIONS = listOf(
    "SYSTEM" to ("Systemstandard" to "Android entscheidet über den Ausgang"),
    "SPEAKER" to ("Lautsprecher" to "Immer über den Lautsprecher"),
    "EARPIECE" to ("Hörmuschel" to "Leise über die Hörmuschel am Ohr"),
)

/** Audio: Qualität, Ausgang und die Nutzung eines Bluetooth-Headsets. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AudioSettingsScreen(
    viewModel: MainViewModel,
    userPrefs: State<UserPreferences>,
    onNavigateBack: () -> Unit,
) {
    // The setters are called inside `launch`, so the click handlers need a scope.
    // `rememberCoroutineScope` ties that scope to this composition, and it is cancelled when the
    // screen leaves.
    val scope = rememberCoroutineScope()
    // Reading `userPrefs.value` during composition subscribes the screen to it. When the stored
    // preferences change, the radio buttons and the switch redraw from the new snapshot.
    val prefs = userPrefs.value
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Audio") },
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
            // The stored quality key picks the marked row. For example, "HIGH" marks the second
            // row, "Hoch".
            SettingsSection("Audio-Qualität") {
                AudioChoiceList(AUDIO_QUALITY_OPTIONS, prefs.audioQuality) { value ->
                    scope.launch { viewModel.setAudioQuality(value) }
                }
            }
            Spacer(Modifier.height(16.dp))
            // Same pattern as the quality list, driven by `prefs.audioOutputChannel` and
            // `AUDIO_OUTPUT_OPTIONS`.
            SettingsSection("Ausgabe") {
                AudioChoiceList(AUDIO_OUTPUT_OPTIONS, prefs.audioOutputChannel) { value ->
                    scope.launch { viewModel.setAudioOutputChannel(value) }
                }
            }
            Spacer(Modifier.height(16.dp))
            SettingsSection("Bluetooth") {
                // The subtitle follows the flag, so it always describes the state the switch
                // currently shows.
                SettingsItem(
                    icon = Icons.Default.Bluetooth,
                    title = "Bluetooth-Headset verwenden",
                    subtitle = if (prefs.bluetoothHeadsetEnabled) {
                        "Ein verbundenes Headset wird automatisch genutzt"
                    } else {
                        "Audio bleibt auf dem Telefon, auch mit Headset"
                    },
                    trailing = {
                        Switch(
                            checked = prefs.bluetoothHeadsetEnabled,
                            onCheckedChange = { enabled -> scope.launch { viewModel.setBluetoothHeadsetEnabled(enabled) } },
                        )
                    },
                )
            }
            Spacer(Modifier.height(32.dp))
        }
    }
}

/**
 * Auswahlliste mit Radioknöpfen. Ein gespeicherter Wert, der in [options] nicht vorkommt, lässt
 * keinen Knopf gewählt.
 */
@Composable
private fun ColumnScope.AudioChoiceList(
    options: List<Pair<String, Pair<String, String>>>,
    selected: String,
    onSelect: (String) -> Unit,
) {
    // Each entry unpacks into the stored key and a (title, description) pair. A divider goes only
    // between rows, so three options give two dividers.
    options.forEachIndexed { index, (value, texts) ->
        if (index > 0) HorizontalDivider()
        // The whole row is the tap target. Tapping the row that is already selected does not call
        // `onSelect`, so no redundant write is launched.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { if (value != selected) onSelect(value) }
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The radio button uses the same guard as the row, so both ways of tapping behave the
            // same.
            RadioButton(selected = value == selected, onClick = { if (value != selected) onSelect(value) })
            Spacer(Modifier.width(8.dp))
            // `weight(1f)` gives the texts the width left over after the radio button. Long
            // descriptions wrap instead of widening the row.
            Column(Modifier.weight(1f).padding(vertical = 6.dp)) {
                Text(texts.first, style = MaterialTheme.typography.bodyLarge)
                Text(texts.second, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
