package com.pellavio.app.ui.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.answerHandshakeRenew

/**
 * Fragt nach, wenn ein Kontakt den Schlüsselaustausch erneuern möchte; Annehmen und Ablehnen gehen
 * an den Server, beide blenden die Anfrage aus. Zurück schließt den Dialog nicht, die Anfrage
 * wartet auf eine Antwort.
 */
@Composable
fun HandshakeRenewDialog(viewModel: MainViewModel) {
    val request = viewModel.incomingHandshakeRenew.collectAsState().value ?: return
    AlertDialog(
        onDismissRequest = {},
        title = { Text(stringResource(R.string.handshake_renew_title)) },
        text = { Text(stringResource(R.string.handshake_renew_text, request.fromName)) },
        confirmButton = {
            TextButton(onClick = { viewModel.answerHandshakeRenew(request, accept = true) }) {
                Text(stringResource(R.string.handshake_renew_accept))
            }
        },
        dismissButton = {
            TextButton(onClick = { viewModel.answerHandshakeRenew(request, accept = false) }) {
                Text(stringResource(R.string.handshake_renew_reject))
            }
        },
    )
}
