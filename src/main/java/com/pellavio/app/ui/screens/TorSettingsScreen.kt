/*
 * Shows and drives the Tor settings page. TorSettingsScreen holds all state, wires it to the Tor
 * app and hands it to TorSettingsScreenContent. The smaller composables below draw single sections
 * and helpers. The connection status is a plain string filled from the Tor app's status
 * broadcasts, which requestTorStatus triggers on each resume and on switching Tor on. If none
 * arrives, a reachable proxy sets it to "ON". Only while the status is "ON" does a loop sample the
 * app's traffic counters every second and measure the .onion latency every fifth tick.
 * formatTorBytes and formatTorSpeed turn the counts into text.
 */
package com.pellavio.app.ui.screens

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.TrafficStats
import android.os.Process
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.VpnLock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.pellavio.app.R
import com.pellavio.app.data.local.UserPreferences
import com.pellavio.app.data.network.TorMode
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.SetTorModeCoroutine
import com.pellavio.app.ui.setHomeServerUrl
import com.pellavio.app.ui.theme.topBarTitleColor
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Tor-Einstellungen: Tor-Modus (Verbindungen über den lokalen SOCKS-Proxy der Tor-App), der Stand
 * der Tor-App, Netzwerk-Statistiken, die .onion-Adresse des Servers und ein optionaler
 * Backup-Server. Den Inhalt zeichnet [TorSettingsScreenContent].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TorSettingsScreen(
    viewModel: MainViewModel,
    userPrefs: State<UserPreferences>,
    onNavigateBack: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val prefs = userPrefs.value
    // Any mode other than OFF counts as Tor switched on.
    val torEnabled = prefs.torMode != TorMode.OFF.name

    val showConfirmDisableDialog = remember { mutableStateOf(false) }
    // "ON", "OFF", "STARTING", "STOPPING" as the Tor app reports them; "" while nothing is known.
    val torConnectionStatus = remember { mutableStateOf("") }
    // Bytes received in the last sampling second; the upload value below works the same way.
    val netDownloadSpeed = remember { mutableLongStateOf(0L) }
    val netUploadSpeed = remember { mutableLongStateOf(0L) }
    // -1 means no measurement yet or a failed one.
    val netLatencyMs = remember { mutableIntStateOf(-1) }
    // Cumulative byte counters of the app's uid as TrafficStats reports them, not counts since
    // this page opened.
    val netRxTotal = remember { mutableLongStateOf(0L) }
    val netTxTotal = remember { mutableLongStateOf(0L) }
    // Keyed on the saved address, so a new saved value, for example one fetched from the server,
    // replaces the field and drops unsaved edits. The home input below works the same way.
    val onionInput = remember(prefs.onionAddress) { mutableStateOf(prefs.onionAddress) }
    val homeInput = remember(prefs.homeServerUrl) { mutableStateOf(prefs.homeServerUrl) }

    // Status of the Tor app: it answers a start request with a status broadcast, so the request is
    // repeated whenever the page comes back to the foreground.
    DisposableEffect(context, lifecycleOwner) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                // Broadcasts without a status extra leave the last known status unchanged.
                intent.getStringExtra(TOR_EXTRA_STATUS)?.let { torConnectionStatus.value = it }
            }
        }
        // Registered as exported so the broadcast sent by the separate Tor app can reach this
        // receiver.
        ContextCompat.registerReceiver(context, receiver, IntentFilter(TOR_ACTION_STATUS), ContextCompat.RECEIVER_EXPORTED)
        // Lifecycle observers are brought up to the current state when added, so an already
        // resumed page asks for the status right away, and again on every later resume.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) requestTorStatus(context)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Returned as the effect's result. A new context or lifecycle owner disposes it and runs
        // the effect again.
        TorSettingsReceiverDisposable(context, receiver, lifecycleOwner, observer)
    }

    // Without an answer from the Tor app a reachable proxy still counts as connected.
    LaunchedEffect(torEnabled) {
        // Only fills the gap while no broadcast has set a status. Once a status has arrived, the
        // probe is not tried.
        if (torEnabled && torConnectionStatus.value.isEmpty() && torProxyReachable()) {
            torConnectionStatus.value = "ON"
        }
    }

    // Statistics: the app's own traffic once a second; the latency of the .onion server every
    // few seconds while Tor is connected.
    LaunchedEffect(torConnectionStatus.value) {
        // The effect restarts on every status change. Leaving "ON" cancels the loop, and coming
        // back takes a new baseline.
        if (torConnectionStatus.value != "ON") return@LaunchedEffect
        val uid = Process.myUid()
        // Baseline for the first one-second difference.
        var lastRx = TrafficStats.getUidRxBytes(uid)
        var lastTx = TrafficStats.getUidTxBytes(uid)
        var tick = 0
        while (isActive) {
            // With a one-second delay, ticks 0, 5, 10 and so on start a measurement, about every
            // five seconds. It runs as a child coroutine, so its timeouts never hold up the
            // traffic sampling, and it is cancelled with the loop.
            if (tick % LATENCY_EVERY_TICKS == 0) {
                launch { netLatencyMs.intValue = measureOnionLatency(viewModel) }
            }
            delay(1000)
            val rx = TrafficStats.getUidRxBytes(uid)
            val tx = TrafficStats.getUidTxBytes(uid)
            // TrafficStats reports UNSUPPORTED (-1) where per-app counters are missing.
            if (rx >= 0 && tx >= 0) {
                // Clamped at zero so a counter that goes backwards shows 0 instead of a negative
                // speed. Example: 10000 then 11536 gives 1536, shown as "1,5 KB/s".
                netDownloadSpeed.longValue = (rx - lastRx).coerceAtLeast(0)
                netUploadSpeed.longValue = (tx - lastTx).coerceAtLeast(0)
                netRxTotal.longValue = rx
                netTxTotal.longValue = tx
                // The baseline moves only on valid readings, so a reading of -1 does not spoil the
                // next difference.
                lastRx = rx
                lastTx = tx
            }
            tick++
        }
    }

    // The mode change callback asks the Tor app for its status when turning on. For any other mode
    // it clears the status, which stops the statistics loop.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_settings_tor_title)) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.general_back))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    navigationIconContentColor = MaterialTheme.colorScheme.onSurface,
                    titleContentColor = topBarTitleColor(),
                ),
            )
        },
    ) { padding ->
        TorSettingsScreenContent(
            padding = padding,
            torEnabled = torEnabled,
            onTorModeChange = { mode ->
                scope.launch { SetTorModeCoroutine(viewModel, mode).invoke() }
                if (mode == TorMode.ON) requestTorStatus(context) else torConnectionStatus.value = ""
            },
            showConfirmDisableDialog = showConfirmDisableDialog,
            torConnectionStatus = torConnectionStatus,
            netDownloadSpeed = netDownloadSpeed,
            netUploadSpeed = netUploadSpeed,
            netLatencyMs = netLatencyMs,
            netRxTotal = netRxTotal,
            netTxTotal = netTxTotal,
            onionInput = onionInput,
            onionAddress = prefs.onionAddress,
            onOnionAddressChange = { address -> viewModel.setOnionAddress(address) },
            onFetchOnionAddress = { viewModel.fetchOnionAddressFromServer() },
            homeInput = homeInput,
            homeServerUrl = prefs.homeServerUrl,
            onHomeServerUrlChange = { url -> scope.launch { viewModel.setHomeServerUrl(url) } },
        )
    }

    // Reached only from the switch's off position. Confirming sets OFF and clears the status;
    // cancelling leaves Tor on.
    if (showConfirmDisableDialog.value) {
        AlertDialog(
            onDismissRequest = { showConfirmDisableDialog.value = false },
            icon = { Icon(Icons.Default.VpnLock, contentDescription = null) },
            title = { Text("Tor ausschalten?") },
            text = { Text("Deine Verbindungen laufen dann wieder direkt zum Server, und deine IP-Adresse ist für ihn sichtbar.") },
            confirmButton = {
                TextButton(onClick = {
                    showConfirmDisableDialog.value = false
                    scope.launch { SetTorModeCoroutine(viewModel, TorMode.OFF).invoke() }
                    torConnectionStatus.value = ""
                }) { Text("Ausschalten", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { showConfirmDisableDialog.value = false }) { Text(stringResource(R.string.general_cancel)) } },
        )
    }
}

/**
 * Package, actions and extras used to talk to the Tor app by intent.
 */
private const val TOR_APP_PACKAGE = "org.torproject.android"
private const val TOR_ACTION_START = "org.torproject.android.intent.action.START"
private const val TOR_ACTION_STATUS = "org.torproject.android.intent.action.STATUS"
private const val TOR_EXTRA_STATUS = "org.torproject.android.intent.extra.STATUS"
private const val TOR_EXTRA_PACKAGE_NAME = "org.torproject.android.intent.extra.PACKAGE_NAME"
/**
 * Number of one-second ticks between latency measurements.
 */
private const val LATENCY_EVERY_TICKS = 5

/** Bittet die Tor-App um ihren Stand (sie antwortet mit einer Status-Nachricht und startet). */
private fun requestTorStatus(context: Context) {
    // Any exception from sending is dropped. Without the Tor app, no status comes back and the
    // status stays as it was.
    runCatching {
        // The broadcast goes only to the Tor app's package. The package name extra tells it which
        // app is asking.
        context.sendBroadcast(
            Intent(TOR_ACTION_START).setPackage(TOR_APP_PACKAGE).putExtra(TOR_EXTRA_PACKAGE_NAME, context.packageName)
        )
    }
}

/** Antwortzeit des .onion-Servers über den Tor-Proxy in ms; -1 ohne Adresse oder bei Fehler. */
private suspend fun measureOnionLatency(viewModel: MainViewModel): Int = withContext(Dispatchers.IO) {
    // Without a configured .onion base URL, nothing is measured.
    val base = viewModel.torProxyManager.onionBaseUrl() ?: return@withContext -1
    // Requests go through the Tor proxy selector. Connect and read each have a 10-second limit, so
    // one measurement ends after about 20 seconds at most.
    val client = OkHttpClient.Builder()
        .proxySelector(viewModel.torProxyManager.proxySelector)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
    // Any failure, including a timeout, gives -1. An HTTP error status still counts as an answer,
    // because execute returns it as a normal response.
    runCatching {
        val start = System.nanoTime()
        // A HEAD request returns no body. Closing the response frees the connection.
        client.newCall(Request.Builder().url(base).head().build()).execute().close()
        // nanoTime is monotonic, so clock changes cannot make the time negative. The value covers
        // the full round trip through Tor.
        TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start).toInt()
    }.getOrDefault(-1)
}

/** Bytes pro Sekunde lesbar, z. B. "512 B/s", "1,5 KB/s", "2,3 MB/s". */
internal fun formatTorSpeed(bytesPerSecond: Long): String = formatTorBytes(bytesPerSecond) + "/s"

/** Bytemenge lesbar, z. B. "512 B", "1,5 KB", "2,3 MB", "1,1 GB". */
internal fun formatTorBytes(bytes: Long): String {
    // Negative input is shown as "0 B".
    val b = bytes.coerceAtLeast(0)
    return when {
        // Each unit starts at 1024 of the one below. Example: 1023 gives "1023 B" and 1536 gives
        // "1,5 KB". 1048575 rounds to "1024,0 KB" because it is still below the MB bound.
        b < 1024 -> "$b B"
        // Locale.GERMANY gives a decimal comma regardless of the device locale.
        b < 1024L * 1024 -> String.format(Locale.GERMANY, "%.1f KB", b / 1024.0)
        b < 1024L * 1024 * 1024 -> String.format(Locale.GERMANY, "%.1f MB", b / (1024.0 * 1024))
        else -> String.format(Locale.GERMANY, "%.1f GB", b / (1024.0 * 1024 * 1024))
    }
}

/** Kachel der Netzwerk-Statistik: Symbol, Wert und Beschriftung in einer Farbe. */
@Composable
internal fun RowScope.TorStatTile(icon: ImageVector, label: String, value: String, color: Color) {
    // Equal weight gives every tile in the row the same width.
    Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(20.dp))
        Spacer(Modifier.height(4.dp))
        Text(value, color = color, fontWeight = FontWeight.Bold, fontSize = 14.sp)
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
    }
}

// ── Teile von TorSettingsScreenContent ───────────────────────────────────────

/** Hinweis oben auf der Seite. */
@Composable
internal fun torSettingsSurfaceContent() {
    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
        Icon(Icons.Default.Info, contentDescription = null, tint = MaterialTheme.colorScheme.onSecondaryContainer)
        Spacer(Modifier.width(12.dp))
        Text(
            "Im Tor-Modus laufen alle Verbindungen über die Tor-App (Orbot) und den Server-Dienst im Tor-Netz. " +
                "Das verbirgt deine IP-Adresse, ist aber langsamer. Die Tor-App muss installiert sein.",
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Tor-Schalter mit Verbindungsstand; Ausschalten fragt über [showConfirmDisableDialog] nach. */
@Composable
internal fun ColumnScope.torSettingsTorSection(
    torEnabled: Boolean,
    onTorModeChange: (TorMode) -> Unit,
    showConfirmDisableDialog: MutableState<Boolean>,
    torConnectionStatus: MutableState<String>,
) {
    val context = LocalContext.current
    // The subtitle checks the conditions in order. While Tor is off, the connection status is
    // ignored. An empty or unknown status reads as still waiting for the Tor app. The switch turns
    // Tor on at once, but turning it off only opens the confirmation dialog, so the switch stays
    // on until the mode actually changes.
    SettingsItem(
        icon = Icons.Default.Security,
        title = "Tor-Modus",
        subtitle = when {
            !torEnabled -> "Aus – direkte Verbindung zum Server"
            torConnectionStatus.value == "ON" -> "Verbunden über Tor"
            torConnectionStatus.value == "STARTING" -> "Tor startet …"
            torConnectionStatus.value == "STOPPING" -> "Tor wird beendet …"
            torConnectionStatus.value == "OFF" -> "Die Tor-App ist nicht verbunden"
            else -> "Warte auf die Tor-App …"
        },
        trailing = {
            Switch(
                checked = torEnabled,
                onCheckedChange = { enable ->
                    if (enable) onTorModeChange(TorMode.ON) else showConfirmDisableDialog.value = true
                },
            )
        },
    )
    // While Tor is on but not connected, the Tor app can be opened (or installed) from here.
    if (torEnabled && torConnectionStatus.value != "ON") {
        // Shown for every status other than "ON", including the empty one and "STARTING".
        HorizontalDivider()
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
            // Opens the Tor app if it is installed, otherwise its store page. A failure to start
            // either is ignored.
            OutlinedButton(onClick = {
                val launch = context.packageManager.getLaunchIntentForPackage(TOR_APP_PACKAGE)
                    ?: Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=$TOR_APP_PACKAGE"))
                runCatching { context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }) { Text("Tor-App öffnen") }
        }
    }
}

/** Netzwerk-Statistiken (siehe [TorSettingsColumnContent]). */
@Composable
internal fun ColumnScope.torSettingsStatsSection(
    netDownloadSpeed: MutableState<Long>,
    netUploadSpeed: MutableState<Long>,
    netLatencyMs: MutableState<Int>,
    netRxTotal: MutableState<Long>,
    netTxTotal: MutableState<Long>,
) {
    // Passes all five statistics states on unchanged.
    TorSettingsColumnContent(netDownloadSpeed, netUploadSpeed, netLatencyMs, netRxTotal, netTxTotal)
}

/** .onion-Adresse: Eingabe mit Speichern-Knopf und Abruf der Adresse vom Server. */
@Composable
internal fun ColumnScope.torSettingsOnionSection(
    onionInput: MutableState<String>,
    onionAddress: String,
    onOnionAddressChange: (String) -> Unit,
    onFetchOnionAddress: () -> Unit,
) {
    Column(Modifier.padding(16.dp)) {
        Text(
            "Die Adresse des Server-Dienstes im Tor-Netz. Im Tor-Modus gehen alle Anfragen an sie.",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(12.dp))
        // The field edits only the local input. The saved address changes only through the
        // callback passed to the trailing icon.
        OutlinedTextField(
            value = onionInput.value,
            onValueChange = { onionInput.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(".onion-Adresse") },
            placeholder = { Text("abcdef….onion") },
            trailingIcon = { TorOnionIconButtonContent(onionAddress, onOnionAddressChange, onionInput) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            singleLine = true,
        )
        Spacer(Modifier.height(8.dp))
        // Fetching goes straight to the view model. Once the saved address changes, the field
        // resets to it through the keyed remember in TorSettingsScreen.
        OutlinedButton(onClick = onFetchOnionAddress, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.Default.CloudDownload, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text("Adresse vom Server abrufen")
        }
        // Shows the saved address, which can differ from what is typed in the field.
        if (onionAddress.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text("Aktiv: $onionAddress", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** Backup-Server (siehe [HomeServerSettingsContent]). */
@Composable
internal fun ColumnScope.torSettingsHomeSection(
    homeInput: MutableState<String>,
    homeServerUrl: String,
    onHomeServerUrlChange: (String) -> Unit,
) {
    // Runs the Content member of the HomeServerSettingsContent built from these three values.
    with(HomeServerSettingsContent(homeInput, homeServerUrl, onHomeServerUrlChange)) { Content() }
}

/** Schnell-Speichern im Eingabefeld des Backup-Servers, solange die Eingabe abweicht. */
@Composable
internal fun HomeServerTrailingIcon(
    homeServerUrl: String,
    onHomeServerUrlChange: (String) -> Unit,
    homeInput: MutableState<String>,
) {
    // The button shows only while the typed value differs from the saved one. The value is trimmed
    // before saving.
    if (homeInput.value != homeServerUrl) {
        IconButton(onClick = { onHomeServerUrlChange(homeInput.value.trim()) }) { Icon(Icons.Default.Check, "Speichern") }
    }
}
