/*
 * Lays out the report form: a hint naming the phone number, a multi-line message field bound to
 * reportMessage, and the result text from reportResult when one is set. All three values are
 * shared MutableState, so the submit and dismiss buttons read and reset the same state this form
 * shows.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class SmsOtpTimerReportForm(
    private val phoneNumber: String,
    private val reportMessage: MutableState<String>,
    private val reportResult: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Du hast keinen SMS-Code erhalten? Beschreibe kurz das Problem – wir melden uns unter $phoneNumber.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp
            )
            // An edit that would push the text past 500 characters is dropped whole rather than
            // truncated, so pasting 501 characters leaves the previous text unchanged.
            OutlinedTextField(
                value = reportMessage.value,
                // Ignore input beyond 500 characters
                onValueChange = { if (it.length <= 500) reportMessage.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Nachricht") },
                minLines = 3
            )
            // Nothing is shown while reportResult is null, and both buttons reset it to null.
            reportResult.value?.let {
                Text(text = it, color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
            }
        }
    }
}
