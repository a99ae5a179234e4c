package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.respondToContactRequest

/**
 * Die erste offene Kontaktanfrage ([MainViewModel.incomingContactRequest]) mit Annehmen und
 * Ablehnen. Der Dialog bleibt, bis der Server die Antwort bestätigt hat; ein Tippen daneben
 * blendet ihn bis zum nächsten Laden der Anfragen aus.
 */
@Composable
internal fun IncomingContactRequestDialog(viewModel: MainViewModel) {
    val request by viewModel.incomingContactRequest.collectAsState()
    val current = request ?: return
    AlertDialog(
        onDismissRequest = { viewModel._incomingContactRequest.value = null },
        icon = { Icon(Icons.Default.PersonAdd, contentDescription = null) },
        title = { Text("Kontaktanfrage") },
        text = {
            // The name falls back to the number, so both may be the same text.
            Text(
                if (current.fromName == current.fromFakeNumber) "${current.fromFakeNumber} möchte dich als Kontakt hinzufügen."
                else "${current.fromName} (${current.fromFakeNumber}) möchte dich als Kontakt hinzufügen."
            )
        },
        confirmButton = {
            Button(onClick = { viewModel.respondToContactRequest(current.contactEntryId, "accept") }) { Text("Annehmen") }
        },
        dismissButton = {
            TextButton(onClick = { viewModel.respondToContactRequest(current.contactEntryId, "reject") }) { Text("Ablehnen") }
        },
    )
}
