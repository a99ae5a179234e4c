/*
 * Shows a Send button that passes the selected target and the trimmed message to onSend, enabled
 * only when the message contains non-whitespace text.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun SmsGatewayBroadcastDialogContent(
    onSend: (String, String) -> Unit,
    selectedTarget: MutableState<String>,
    message: MutableState<String>,
) {
    Button(
        onClick = { onSend(selectedTarget.value, message.value.trim()) },
        enabled = message.value.isNotBlank(),
    ) { Text("Send") }
}
