/*
 * Renders the e-mail reset part of the login screen from state held by the caller. A when picks at
 * most one of three things: a sending spinner, a code field or an e-mail field. An error line
 * follows below it. The composable only reads the flags and writes back typed text and cleared
 * errors. The caller owns all the state and decides when loading, awaiting-code or needs-input
 * change.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/** E-mail reset section: sending progress, code input or e-mail input, followed by any error. */
@Composable
internal fun LoginScreenColumnContent(
    awaitingCode: Boolean,
    emailResetLoading: MutableState<Boolean>,
    emailResetMasked: MutableState<String>,
    emailResetCode: MutableState<String>,
    emailResetError: MutableState<String?>,
    emailResetNeedsInput: MutableState<Boolean>,
    emailResetInput: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Branch order sets priority: while loading is true the spinner hides both fields, even if
        // awaitingCode is true. The e-mail field shows only when neither earlier case holds. With
        // all three false no branch renders, and only the error line below can appear.
        when {
            emailResetLoading.value -> Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(12.dp))
                Text("Wird gesendet…", style = MaterialTheme.typography.bodySmall)
            }
            awaitingCode -> {
                Text(
                    "Ein Code wurde an ${emailResetMasked.value} gesendet.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Input keeps only digits, capped at six: pasting "12 34-5678" gives "123456".
                // Each edit also clears the error, so a stale message doesn't stay under the
                // changed value.
                OutlinedTextField(
                    value = emailResetCode.value,
                    onValueChange = {
                        emailResetCode.value = it.filter { c -> c.isDigit() }.take(6)
                        emailResetError.value = null
                    },
                    label = { Text("Code eingeben") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            emailResetNeedsInput.value -> {
                Text(
                    "Für dieses Konto ist noch keine E-Mail-Adresse hinterlegt. Gib eine an, wir senden einen Code.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Unlike the code field, the e-mail text is stored unfiltered; only the error is
                // cleared on each change.
                OutlinedTextField(
                    value = emailResetInput.value,
                    onValueChange = {
                        emailResetInput.value = it
                        emailResetError.value = null
                    },
                    label = { Text("E-Mail-Adresse") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        // Sits outside the when, so an error shows under whichever branch rendered, or alone when
        // none did.
        emailResetError.value?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}
