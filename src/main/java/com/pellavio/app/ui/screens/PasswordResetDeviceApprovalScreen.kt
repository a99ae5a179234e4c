/*
 * Shows one password-reset request from another device and lets the user approve it. A
 * LaunchedEffect loads the request once per requestId. The body then shows exactly one state,
 * checked in order: loading, approved, not found, no longer pending, or the approval form. The
 * paths with and without the biometric prompt both end in the approve lambda, which sets busy,
 * clears message and starts the server call. Its callback clears busy and sets approved or
 * message.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LockReset
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.MainActivity
import com.pellavio.app.data.network.PasswordResetDeviceRequestInfo
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.PasswordResetDeviceRequestInfoLoader
import com.pellavio.app.ui.approvePasswordResetDeviceRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Freigabe eines Passwort-Resets, den ein anderes Gerät angefragt hat. Die Anfrage wird beim
 * Server nachgeschlagen; nur eine offene Anfrage lässt sich freigeben, wo möglich erst nach
 * biometrischer Bestätigung der Person am Gerät.
 */
@Composable
fun PasswordResetDeviceApprovalScreen(
    requestId: String,
    viewModel: MainViewModel,
    activity: MainActivity,
    onDone: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Null both before the lookup ends and after a failed one; loading tells the two cases apart.
    var info by remember { mutableStateOf<PasswordResetDeviceRequestInfo?>(null) }
    var loading by remember { mutableStateOf(true) }
    // True from the start of an approval until its callback arrives; both buttons are disabled
    // meanwhile, so the request is not sent twice.
    var busy by remember { mutableStateOf(false) }
    // Holds the server's failure text, a fixed fallback, or the biometric prompt's error, and is
    // shown in error colour.
    var message by remember { mutableStateOf<String?>(null) }
    var approved by remember { mutableStateOf(false) }

    // Keyed on requestId: a new id reloads the request, while recomposition with the same id does
    // not.
    LaunchedEffect(requestId) {
        loading = true
        // A failed lookup leaves info null, which the screen shows as an unknown request.
        info = PasswordResetDeviceRequestInfoLoader(viewModel, requestId)()
        loading = false
    }

    // Shared by the biometric and the direct path. message is cleared before the call, so an
    // earlier error disappears while the new attempt runs.
    val approve: () -> Unit = {
        busy = true
        message = null
        scope.launch {
            viewModel.approvePasswordResetDeviceRequest(requestId) { ok, msg ->
                // The callback comes from the request's coroutine, so the state change goes
                // through the main dispatcher.
                scope.launch(Dispatchers.Main) {
                    busy = false
                    // busy is cleared on both outcomes, so after a failure the button can be
                    // pressed again; a failure without a message shows a fixed fallback.
                    if (ok) approved = true else message = msg ?: "Freigabe fehlgeschlagen"
                }
            }
        }
    }

    Scaffold { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Spacer(Modifier.height(24.dp))
            Icon(Icons.Default.LockReset, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(64.dp))
            Text("Passwort zurücksetzen?", fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // Copied to a local val because a delegated var cannot be smart-cast; after the null
            // check in the when below, current is typed non-null.
            val current = info
            // loading comes first so an old info is not shown while a new requestId loads.
            // approved is checked before info, so the success text stays whatever status was
            // loaded.
            when {
                loading -> CircularProgressIndicator()
                approved -> {
                    Text("Freigegeben. Das andere Gerät kann jetzt ein neues Passwort setzen.", textAlign = TextAlign.Center)
                    Button(onClick = onDone) { Text("Fertig") }
                }
                current == null -> {
                    Text(message ?: "Anfrage nicht gefunden.", textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.error)
                    Button(onClick = onDone) { Text("Schließen") }
                }
                // Every status other than "pending" ends here; only "approved" has its own
                // wording, and all other values share the closed-request text.
                current.status != "pending" -> {
                    Text(
                        if (current.status == "approved") "Diese Anfrage wurde bereits freigegeben." else "Diese Anfrage ist nicht mehr offen.",
                        textAlign = TextAlign.Center,
                    )
                    Button(onClick = onDone) { Text("Schließen") }
                }
                else -> {
                    val name = current.deviceName?.takeIf { it.isNotBlank() } ?: "Ein anderes Gerät"
                    // The request time is appended on its own line only when formatDeviceTime
                    // returns non-null for createdAt.
                    Text(
                        "$name möchte das Passwort deines Kontos zurücksetzen." +
                            (formatDeviceTime(current.createdAt)?.let { "\nAngefragt: $it" } ?: ""),
                        textAlign = TextAlign.Center,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        "Gib die Anfrage nur frei, wenn du sie selbst gestellt hast.",
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                    Button(
                        onClick = {
                            val helper = viewModel.biometricHelper
                            if (helper.canAuthenticate()) {
                                // The prompt's onError only sets message; busy stays false, so the
                                // user can try again. approve runs only from onSuccess.
                                helper.showPrompt(activity = activity, onSuccess = approve, onError = { message = it })
                            } else {
                                // Without biometric support the request is approved straight away,
                                // with no further confirmation.
                                approve()
                            }
                        },
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // While busy, the label gives way to a small spinner tinted onPrimary so
                        // it shows against the button colour.
                        if (busy) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary)
                        else Text("Freigeben")
                    }
                    // Rejecting sends nothing to the server; it only leaves through onDone.
                    TextButton(onClick = onDone, enabled = !busy) { Text("Ablehnen") }
                    message?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                }
            }
        }
    }
}
