/*
 * Renders the settings block for an optional home server URL: an explanatory note, a single-line
 * URL field, a save button and the active URL. The caller owns all state. Keystrokes go into the
 * shared homeInput state, while saving and the trailing icon report through onHomeServerUrlChange.
 * The caller is expected to pass the updated stored URL back in.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * homeServerUrl is fixed for each instance, so the save button and the active line follow whatever
 * value the caller passes on recomposition.
 */
internal class HomeServerSettingsContent(
    private val homeInput: MutableState<String>,
    private val homeServerUrl: String,
    private val onHomeServerUrlChange: (String) -> Unit
) {
    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                "Optionaler Zweit-Server (z.B. Home-Server). Die App wechselt automatisch auf diesen Server, " +
                    "wenn der primäre VPS (chatserver.example) nicht erreichbar ist. Im Tor-Modus wird stattdessen " +
                    "die .onion-Adresse genutzt.",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(modifier = Modifier.height(12.dp))
            // Each edit is written straight to homeInput without validation, so the stored URL
            // changes only through the callback.
            OutlinedTextField(
                value = homeInput.value,
                onValueChange = { homeInput.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Home Server") },
                placeholder = { Text("https://meinhost.dyndns.org") },
                leadingIcon = { Icon(Icons.Default.Computer, null) },
                trailingIcon = { HomeServerTrailingIcon(homeServerUrl, onHomeServerUrlChange, homeInput) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                singleLine = true
            )
            // Save button only appears while the input differs from the stored URL
            if (homeInput.value != homeServerUrl) {
                Spacer(modifier = Modifier.height(8.dp))
                Button(
                    onClick = { onHomeServerUrlChange(homeInput.value.trim()) },
                    modifier = Modifier.fillMaxWidth(),
                    content = { Text("Speichern") }
                )
            }
            // A blank or whitespace-only stored URL hides the active line.
            if (homeServerUrl.isNotBlank()) {
                Spacer(modifier = Modifier.height(4.dp))
                Text("Aktiv: $homeServerUrl", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
