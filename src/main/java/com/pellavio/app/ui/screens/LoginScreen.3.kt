package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.ui.MainViewModel
import kotlinx.coroutines.delay

// SMS code countdown: shows the remaining time, offers resend or manual entry once
// the code has expired, and hosts the code-entry dialog.
@Composable
private fun SmsOtpTimerSection(
    phoneNumber: String,
    viewModel: MainViewModel,
    resetKey: Int,
    onResend: () -> Unit
) {
    // Starts at 180 to match the loop's first value, so the first frame already shows 3:00.
    var remainingSeconds by remember { mutableStateOf(180) }
    var showOtpEntryDialog by remember { mutableStateOf(false) }
    var otpInput by remember { mutableStateOf("") }
    var otpLoading by remember { mutableStateOf(false) }
    var otpError by remember { mutableStateOf<String?>(null) }

    // Startet den Countdown neu, sobald sich resetKey ändert
    LaunchedEffect(resetKey) {
        // Counts 180 down to 0 once per second; a new resetKey cancels this loop and starts over
        // at 180, so resending only restarts the timer if the caller changes resetKey.
        for (i in 180 downTo 0) {
            remainingSeconds = i
            delay(1000L)
        }
    }

    Spacer(Modifier.height(4.dp))
    // Splits seconds into minutes and zero-padded seconds, e.g. 125 becomes "2:05".
    if (remainingSeconds > 0) {
        Text(
            text = "Code läuft ab in %d:%02d".format(remainingSeconds / 60, remainingSeconds % 60),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp
        )
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = "Der Code ist abgelaufen.",
                color = MaterialTheme.colorScheme.error,
                fontSize = 13.sp
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only this callback can lead to a restart, and only by the caller changing
                // resetKey.
                OutlinedButton(onClick = onResend, modifier = Modifier.weight(1f)) {
                    Text("Code neu senden")
                }
                OutlinedButton(onClick = { showOtpEntryDialog = true }, modifier = Modifier.weight(1f)) {
                    Text("Code eintragen")
                }
            }
        }
    }

    // The dialog is only reachable once the countdown has hit 0, through the entry button.
    if (showOtpEntryDialog) {
        // Outside taps and back cannot close the dialog while a check is in flight.
        AlertDialog(
            onDismissRequest = {
                if (!otpLoading) { showOtpEntryDialog = false; otpError = null }
            },
            title = { Text("Bestätigungscode eingeben") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "Wir haben einen 6-stelligen Code an $phoneNumber per SMS gesendet.",
                        fontSize = 13.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // Input is capped at 6 characters, and confirming requires exactly 6.
                    OutlinedTextField(
                        value = otpInput,
                        onValueChange = { v -> if (v.length <= 6) otpInput = v },
                        label = { Text("6-stelliger Code") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        supportingText = otpError?.let { { Text(it, color = MaterialTheme.colorScheme.error) } }
                    )
                }
            },
            confirmButton = {
                Button(
                    enabled = otpInput.length == 6 && !otpLoading,
                    onClick = {
                        otpLoading = true; otpError = null
                        viewModel.completeRegistration(phoneNumber, otpInput) { ok ->
                            otpLoading = false
                            // On failure the dialog stays open with the error; on success it
                            // closes. Loading is cleared first in both cases.
                            if (!ok) otpError = "Der Code ist ungültig oder abgelaufen. Bitte erneut senden."
                            else showOtpEntryDialog = false
                        }
                    }
                ) {
                    // While loading, the button is disabled and shows a spinner, which blocks a
                    // second submit.
                    if (otpLoading) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    else Text("Bestätigen")
                }
            },
            dismissButton = {
                TextButton(
                    enabled = !otpLoading,
                    onClick = { showOtpEntryDialog = false; otpError = null }
                ) {
                    Text("Abbrechen")
                }
            }
        )
    }
}
