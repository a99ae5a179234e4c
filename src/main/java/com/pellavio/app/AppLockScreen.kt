package com.pellavio.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/** Longest app-lock PIN the field accepts. */
private const val APP_LOCK_PIN_MAX_LENGTH = 8

/**
 * Sperrbildschirm der App-Sperre. Er liegt über der ganzen App, solange sie gesperrt ist; die
 * Surface nimmt alle Berührungen an, sodass nichts darunter bedienbar bleibt.
 *
 * Ohne PIN-Eingabe bietet er den Fingerabdruck-Dialog erneut an ([onRetryBiometric]) oder den
 * Wechsel zur PIN. Mit PIN-Eingabe prüft [onSubmitPin] die eingegebene PIN; [appLockPinError]
 * zeigt eine falsche PIN an und wird beim nächsten Tippen zurückgesetzt.
 */
@Composable
internal fun AppLockScreen(
    showAppLockPinInput: MutableState<Boolean>,
    appLockPinEntry: MutableState<String>,
    appLockPinError: MutableState<Boolean>,
    onRetryBiometric: () -> Unit,
    onSubmitPin: (String) -> Unit,
) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                Icons.Default.Lock,
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.height(16.dp))
            Text("Lethe ist gesperrt", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(24.dp))
            if (showAppLockPinInput.value) {
                OutlinedTextField(
                    value = appLockPinEntry.value,
                    onValueChange = { input ->
                        // Only digits, at most APP_LOCK_PIN_MAX_LENGTH of them.
                        appLockPinEntry.value = input.filter { it.isDigit() }.take(APP_LOCK_PIN_MAX_LENGTH)
                        appLockPinError.value = false
                    },
                    label = { Text("PIN") },
                    singleLine = true,
                    isError = appLockPinError.value,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    modifier = Modifier.fillMaxWidth(),
                )
                if (appLockPinError.value) {
                    Text("Falsche PIN", color = MaterialTheme.colorScheme.error)
                }
                Spacer(Modifier.height(16.dp))
                Button(
                    onClick = { onSubmitPin(appLockPinEntry.value) },
                    enabled = appLockPinEntry.value.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Entsperren") }
                TextButton(onClick = {
                    // Back to the fingerprint prompt; the half-typed PIN is dropped.
                    showAppLockPinInput.value = false
                    appLockPinEntry.value = ""
                    appLockPinError.value = false
                    onRetryBiometric()
                }) { Text("Fingerabdruck verwenden") }
            } else {
                Button(onClick = onRetryBiometric, modifier = Modifier.fillMaxWidth()) { Text("Entsperren") }
                TextButton(onClick = { showAppLockPinInput.value = true }) { Text("PIN verwenden") }
            }
        }
    }
}
