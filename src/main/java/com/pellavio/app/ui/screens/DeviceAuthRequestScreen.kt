/*
 * Approves a pending device sign-in identified by requestId. The pushed request in
 * incomingDeviceAuthRequest is used only to show the device name and request time. The approval
 * sends either the typed password, or an empty password flagged as biometric. While a request is
 * in flight, a busy flag disables every control; the result callback clears it and then either
 * leaves the screen or shows the error. Rejecting only clears the matching pushed request locally
 * and then leaves.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.PhonelinkLock
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.MainActivity
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.approveDeviceAuthRequest
import kotlinx.coroutines.launch

/**
 * Freigabe der Anmeldung eines neuen Geräts: das Gerät wird genannt, und die Anmeldung wird mit
 * dem eigenen Passwort oder per Biometrie bestätigt. Ablehnen schließt die Anfrage hier, ohne sie
 * freizugeben. [onDone] führt in beiden Fällen zurück.
 */
@Composable
fun DeviceAuthRequestScreen(
    requestId: String,
    viewModel: MainViewModel,
    activity: MainActivity,
    onDone: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // This is used for display only; the approval always sends requestId, whether or not a
    // matching pushed request is present.
    val incoming by viewModel.incomingDeviceAuthRequest.collectAsState()
    // The pushed request carries the device's name; a deep link without it shows a generic label.
    val request = incoming?.takeIf { it["request_id"] == requestId }
    // A blank name falls back to the same generic label as a missing request.
    val deviceName = request?.get("device_name")?.takeIf { it.isNotBlank() } ?: "Ein neues Gerät"
    // formatDeviceTime returns null for a missing time, which drops the Angefragt line from the
    // text below.
    val createdAt = formatDeviceTime(request?.get("created_at"))
    // remember keeps these only across recompositions; recreating the activity resets the password
    // and the error.
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Remembered, so whether the biometric button appears is fixed for as long as the screen stays
    // composed.
    val canUseBiometric = remember { viewModel.biometricHelper.canAuthenticate() }

    // Both approval paths go through here. busy blocks further taps and the old error is cleared
    // before the launch. The callback resets busy, then calls onDone or shows msg, falling back to
    // a generic German message when msg is null.
    val approve: (String, Boolean) -> Unit = { pw, viaBiometric ->
        busy = true
        error = null
        scope.launch {
            viewModel.approveDeviceAuthRequest(requestId, pw, viaBiometric) { ok, msg ->
                busy = false
                if (ok) onDone() else error = msg ?: "Bestätigung fehlgeschlagen"
            }
        }
    }
    // Clears the pushed request only when it matches this requestId, so a different incoming
    // request stays pending; onDone runs either way.
    val reject: () -> Unit = {
        if (request != null) viewModel._incomingDeviceAuthRequest.value = null
        onDone()
    }

    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Spacer(Modifier.height(24.dp))
            Icon(Icons.Default.PhonelinkLock, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(64.dp))
            Text("Anmeldung bestätigen", fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(
                "$deviceName möchte sich mit deinem Konto anmelden." + (createdAt?.let { "\nAngefragt: $it" } ?: ""),
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                "Bestätige nur, wenn du das gerade selbst tust. Das Gerät bekommt danach Zugriff auf deine Chats.",
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
            Spacer(Modifier.height(8.dp))
            // Typing clears any shown error, so an old failure does not stay next to new input.
            OutlinedTextField(
                value = password,
                onValueChange = { password = it; error = null },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                singleLine = true,
                label = { Text("Dein Passwort") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                shape = RoundedCornerShape(12.dp),
            )
            // Enabled only when idle and the password is not blank; while busy, the label is
            // replaced by a small spinner.
            Button(
                onClick = { approve(password, false) },
                enabled = !busy && password.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) {
                if (busy) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary)
                else Text("Mit Passwort bestätigen")
            }
            if (canUseBiometric) {
                // On success, approves with an empty password and viaBiometric = true. A prompt
                // error goes into the same error line as server failures.
                OutlinedButton(
                    onClick = {
                        viewModel.biometricHelper.showPrompt(
                            activity = activity,
                            onSuccess = { approve("", true) },
                            onError = { error = it },
                        )
                    },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Icon(Icons.Default.Fingerprint, contentDescription = null)
                    Text("  Mit Biometrie bestätigen")
                }
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center) }
            // Disabled while busy, so the request cannot be rejected while an approval is still in
            // flight.
            TextButton(onClick = reject, enabled = !busy) { Text("Ablehnen") }
        }
    }
}
