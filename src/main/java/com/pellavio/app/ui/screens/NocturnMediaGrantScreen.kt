/*
 * Asks the user to approve one pending request for music library access, identified by requestId.
 * The request is fetched once per id, with a spinner shown until the fetch finishes. The screen
 * then shows a not-found message, a not-open message or the approve/decline choice, depending on
 * the result and its status. Declining only calls onDone and sends nothing. Approving calls
 * approveNocturnMediaGrant; on success the grant list is reloaded before onDone, and on failure
 * the returned message is shown above the buttons.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pellavio.app.data.network.NocturnMediaGrantInfo
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.approveNocturnMediaGrant
import com.pellavio.app.ui.fetchNocturnMediaGrantInfo
import com.pellavio.app.ui.loadNocturnMediaGrants
import kotlinx.coroutines.launch

/**
 * Bestätigung einer NocTurn-Anfrage auf Zugriff zur Musikbibliothek. "Erlauben" gibt den Zugriff
 * frei, "Ablehnen" schließt nur den Screen; die Anfrage verfällt dann.
 */
@Composable
fun NocturnMediaGrantScreen(requestId: String, viewModel: MainViewModel, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    // info holds the fetched request, loading covers the fetch, busy covers a running approval,
    // and error holds the last failure message.
    val info = remember { mutableStateOf<NocturnMediaGrantInfo?>(null) }
    val loading = remember { mutableStateOf(true) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Keyed on requestId, so a different id fetches again. Any null result shows as not found,
    // whatever the cause.
    LaunchedEffect(requestId) {
        info.value = viewModel.fetchNocturnMediaGrantInfo(requestId)
        loading.value = false
    }

    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically)
        ) {
            Icon(Icons.Default.Alarm, null, Modifier.size(72.dp), tint = MaterialTheme.colorScheme.primary)
            val request = info.value
            // The order matters: loading is tested first, so the null info before the fetch
            // finishes is not taken for a missing request.
            when {
                loading.value -> CircularProgressIndicator()
                request == null -> {
                    Text("Die Anfrage wurde nicht gefunden oder ist abgelaufen.", textAlign = TextAlign.Center)
                    Button(onClick = onDone) { Text("Schließen") }
                }
                // Every status other than pending ends here; approved gets its own text and all
                // other statuses get the generic one.
                request.status != "pending" -> {
                    Text(if (request.status == "approved") "Diese Anfrage wurde bereits freigegeben." else "Diese Anfrage ist nicht mehr offen.", textAlign = TextAlign.Center)
                    Button(onClick = onDone) { Text("Schließen") }
                }
                else -> {
                    Text("Zugriff auf deine Musik erlauben?", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                    // For example, appName null and deviceName "Küche" give "NocTurn auf „Küche“
                    // möchte deine Musikbibliothek als Wecktöne verwenden."; with no device name
                    // the part after NocTurn is dropped.
                    Text(
                        "${request.appName ?: "NocTurn"}" + (request.deviceName?.let { " auf „$it“" } ?: "") +
                            " möchte deine Musikbibliothek als Wecktöne verwenden.",
                        textAlign = TextAlign.Center
                    )
                    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Declining sends nothing and is disabled while an approval is running.
                        OutlinedButton(onClick = onDone, enabled = !busy.value, modifier = Modifier.weight(1f)) { Text("Ablehnen") }
                        // busy disables both buttons from the tap until the approval's callback
                        // runs, so a second approval cannot be started meanwhile.
                        Button(
                            onClick = {
                                busy.value = true
                                scope.launch {
                                    viewModel.approveNocturnMediaGrant(requestId) { ok, msg ->
                                        busy.value = false
                                        // On success busy is cleared, the grant list is reloaded
                                        // through the view model and the screen is left. On
                                        // failure the screen stays and shows msg, and the buttons
                                        // are enabled again for another try.
                                        if (ok) { viewModel.loadNocturnMediaGrants(); onDone() } else error.value = msg
                                    }
                                }
                            },
                            enabled = !busy.value,
                            modifier = Modifier.weight(1f)
                        ) { Text("Erlauben") }
                    }
                }
            }
        }
    }
}
