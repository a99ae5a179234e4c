/*
 * Shows the devices of the account in one LazyColumn of keyed sections. On first composition and
 * on each refresh, it asks the view model to reload four lists: linked sessions, known logins,
 * NocTurn media grants and enrolled E2EE devices. Each list is collected as state. A QR scan
 * either opens a site-login confirmation dialog or tries to link a device; afterwards the view
 * model's status message is moved into local state and shown under the scan button. Every device
 * row goes through DeviceCard, which asks for confirmation before calling its disconnect action.
 * formatDeviceTime is shared with DeviceAuthRequestScreen.
 */
package com.pellavio.app.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.R
import com.pellavio.app.data.network.DeviceListItem
import com.pellavio.app.data.network.KnownDeviceItem
import com.pellavio.app.data.network.LinkedDevice
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.confirmSiteLoginQr
import com.pellavio.app.ui.linkDeviceWithQrContent
import com.pellavio.app.ui.loadEnrolledDevices
import com.pellavio.app.ui.loadKnownDevices
import com.pellavio.app.ui.loadNocturnMediaGrants
import com.pellavio.app.ui.theme.topBarTitleColor
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * Geräte des Kontos in drei Listen: verknüpfte Geräte (Web-Sitzungen), Geräte, von denen aus
 * sich das Konto angemeldet hat, und die für Multi-Device-E2EE angemeldeten Geräte. Jedes Gerät
 * lässt sich nach Rückfrage trennen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DevicesScreen(
    viewModel: MainViewModel,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The State objects are kept next to their values because the header composables take the
    // State itself.
    val linkedDevicesState = viewModel.linkedDevices.collectAsState()
    val knownDevicesState = viewModel.knownDevices.collectAsState()
    val enrolledDevicesState = viewModel.enrolledDevices.collectAsState()
    val nocturnGrantsState = viewModel.nocturnMediaGrants.collectAsState()
    // These snapshot values drive the emptiness checks and item counts during this composition.
    val linkedDevices = linkedDevicesState.value
    val knownDevices = knownDevicesState.value
    val enrolledDevices = enrolledDevicesState.value

    // Known and enrolled devices load inside scope.launch, while the other two loaders are plain
    // calls, so reload returns without waiting for the launched loads.
    val reload: () -> Unit = {
        viewModel.loadLinkedDevices()
        scope.launch { viewModel.loadKnownDevices() }
        scope.launch { viewModel.loadEnrolledDevices() }
        viewModel.loadNocturnMediaGrants()
    }
    // Keyed on Unit, so the load runs once when the screen enters composition and not on
    // recomposition; later reloads come from the refresh button.
    LaunchedEffect(Unit) { reload() }

    // Ein gescannter QR-Code verknüpft ein Gerät oder, als Website-Login, wartet auf die
    // Bestätigung; die Antwort des Servers steht unter dem Knopf.
    val scanMessage = remember { mutableStateOf<String?>(null) }
    // Non-null while the site-login dialog should be shown; dismissing the dialog or giving either
    // answer clears it.
    val siteLoginToken = remember { mutableStateOf<String?>(null) }
    // Copies the view model's current status message into scanMessage and clears it there, so it
    // is shown once under the button. It runs after linkDeviceWithQrContent or confirmSiteLoginQr
    // returns, inside the same launch, so it picks up the message from that call.
    val takeStatus: () -> Unit = { scanMessage.value = viewModel.statusMessage.value; viewModel.clearStatusMessage() }
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val text = result.contents?.trim()
        // A cancelled scan gives null contents, and blank text is ignored, so neither case shows a
        // message.
        if (!text.isNullOrEmpty()) {
            // Only a site-login QR opens the dialog; any other text goes to
            // linkDeviceWithQrContent.
            val token = siteLoginQrToken(text)
            if (token != null) siteLoginToken.value = token
            else scope.launch { viewModel.linkDeviceWithQrContent(text); takeStatus() }
        }
    }
    // Read here because stringResource is composable and cannot be called inside the button's
    // onClick.
    val qrPrompt = stringResource(R.string.devices_qr_prompt)
    // The token is cleared before the launch so the dialog closes at once; dismissing the dialog
    // by tapping outside sends no answer to the server.
    siteLoginToken.value?.let { token ->
        val answer: (Boolean) -> Unit = { approve ->
            siteLoginToken.value = null
            scope.launch { confirmSiteLoginQr(viewModel, token, approve); takeStatus() }
        }
        AlertDialog(
            onDismissRequest = { siteLoginToken.value = null },
            title = { Text(stringResource(R.string.devices_site_login_title)) },
            text = { Text(stringResource(R.string.devices_site_login_message)) },
            confirmButton = { Button(onClick = { answer(true) }) { Text(stringResource(R.string.devices_site_login_confirm)) } },
            dismissButton = { TextButton(onClick = { answer(false) }) { Text("Ablehnen") } },
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.devices_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.general_back))
                    }
                },
                actions = {
                    IconButton(onClick = reload) { Icon(Icons.Default.Refresh, contentDescription = "Aktualisieren") }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    navigationIconContentColor = MaterialTheme.colorScheme.onSurface,
                    titleContentColor = topBarTitleColor(),
                ),
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item(key = "link_device") {
                Button(
                    onClick = { scanLauncher.launch(ScanOptions().setPrompt(qrPrompt).setBeepEnabled(false).setOrientationLocked(false)) },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Icon(Icons.Default.QrCodeScanner, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text(stringResource(R.string.devices_add_button))
                }
                scanMessage.value?.let { Text(it, modifier = Modifier.padding(top = 4.dp), style = MaterialTheme.typography.bodySmall) }
            }
            item(key = "linked_header") { ActiveDevicesCountItem(linkedDevicesState).invoke(this) }
            if (linkedDevices.isEmpty()) {
                item(key = "linked_empty") { EmptyDevicesHint("Keine verknüpften Geräte.") }
            }
            // The keys combine the index and the id, so repeated ids in a list still give unique
            // LazyColumn keys.
            items(count = linkedDevices.size, key = { i -> "linked_${i}_" + linkedDevices[i].id }) { i ->
                LinkedDeviceItemContent(linkedDevices, viewModel)(this, i)
            }

            item(key = "known_header") { KnownDevicesHeader(knownDevicesState)(this) }
            if (knownDevices.isEmpty()) {
                item(key = "known_empty") { EmptyDevicesHint("Keine weiteren Anmeldungen bekannt.") }
            }
            items(count = knownDevices.size, key = { i -> "known_${i}_" + knownDevices[i].id }) { i ->
                KnownDeviceItemContent(knownDevices, viewModel)(this, i)
            }

            // NocTurn-Wecker, die auf die eigene Musik zugreifen dürfen.
            item(key = "nocturn_header") { NocturnGrantsHeader(nocturnGrantsState)(this) }
            // Grants have no empty hint, so with no grants only the header shows.
            items(count = nocturnGrantsState.value.size, key = { i -> "nocturn_" + nocturnGrantsState.value[i].grantId }) { i ->
                NocturnMediaGrantItemContent(nocturnGrantsState.value, viewModel)(this, i)
            }

            item(key = "enrolled_header") { EnrolledDevicesCountItem(enrolledDevicesState).invoke(this) }
            if (enrolledDevices.isEmpty()) {
                item(key = "enrolled_empty") { EmptyDevicesHint("Keine Geräte für Multi-Device-Verschlüsselung angemeldet.") }
            }
            items(count = enrolledDevices.size, key = { i -> "enrolled_${i}_" + enrolledDevices[i].deviceId }) { i ->
                EnrolledDeviceItemContent(enrolledDevices, viewModel).invoke(this, i)
            }
        }
    }
}

/** Trennt ein verknüpftes Gerät; nur seine id geht an das View-Model. */
internal typealias LinkedDeviceAction = RemoveLinkedDeviceAction

/** Verknüpftes Gerät (Web-Sitzung) mit Erstellungs- und Nutzungszeit. */
@Composable
internal fun LinkedDeviceItem(device: LinkedDevice, onAction: () -> Unit) {
    // listOfNotNull drops each missing or blank time, so a card shows between zero and two detail
    // lines. Unparseable times still appear as the raw server text.
    DeviceCard(
        icon = Icons.Default.Computer,
        name = device.deviceName ?: "Web-Sitzung",
        details = listOfNotNull(
            formatDeviceTime(device.createdAt)?.let { "Verknüpft: $it" },
            formatDeviceTime(device.lastSeen)?.let { "Zuletzt aktiv: $it" },
        ),
        onDisconnect = onAction,
    )
}

/** Gerät, von dem aus sich das Konto angemeldet hat. */
@Composable
internal fun KnownDeviceItemCard(item: KnownDeviceItem, onAction: () -> Unit) {
    // Shows at most one detail line: the last login time.
    DeviceCard(
        icon = Icons.Default.PhoneAndroid,
        name = item.deviceName ?: "Unbekanntes Gerät",
        details = listOfNotNull(formatDeviceTime(item.lastLoginAt)?.let { "Letzte Anmeldung: $it" }),
        onDisconnect = onAction,
    )
}

/** Für Multi-Device-E2EE angemeldetes Gerät; Entfernen widerruft seinen Schlüssel. */
@Composable
internal fun EnrolledDeviceItem(device: DeviceListItem, onRemove: () -> Unit) {
    // Without a name, the label is the first 12 characters of deviceId, or the whole id if it is
    // shorter.
    DeviceCard(
        icon = Icons.Default.Key,
        name = device.deviceName ?: device.deviceId.take(12),
        details = listOfNotNull(
            formatDeviceTime(device.createdAt)?.let { "Angemeldet: $it" },
            formatDeviceTime(device.lastSeen)?.let { "Zuletzt aktiv: $it" },
        ),
        onDisconnect = onRemove,
    )
}

@Composable
private fun EmptyDevicesHint(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** Karte eines Geräts mit Trennen-Knopf; getrennt wird erst nach Bestätigung. */
@Composable
private fun DeviceCard(
    icon: ImageVector,
    name: String,
    details: List<String>,
    onDisconnect: () -> Unit,
) {
    // Each card keeps its own confirm flag, remembered at its own place in the list, so the dialog
    // belongs to that one card.
    var confirm by remember { mutableStateOf(false) }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(name, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
                details.forEach { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            // The icon only opens the dialog; onDisconnect is called only from the dialog's
            // confirm button.
            IconButton(onClick = { confirm = true }) {
                Icon(
                    imageVector = Icons.Default.LinkOff,
                    contentDescription = stringResource(R.string.devices_disconnect_button),
                    tint = MaterialTheme.colorScheme.error,
                )
            }
        }
    }
    if (confirm) {
        // Dismissing or cancelling just closes the dialog; confirming closes it first and then
        // calls onDisconnect.
        AlertDialog(
            onDismissRequest = { confirm = false },
            title = { Text(stringResource(R.string.devices_disconnect_button)) },
            text = { Text("„$name“ wird getrennt und muss sich danach neu anmelden.") },
            confirmButton = {
                Button(
                    onClick = { confirm = false; onDisconnect() },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                ) { Text(stringResource(R.string.devices_disconnect_confirm)) }
            },
            dismissButton = { TextButton(onClick = { confirm = false }) { Text(stringResource(R.string.general_cancel)) } },
        )
    }
}

/** Token eines Website-Login-QR-Codes (http(s)-Adresse mit "login" im Pfad und `token=`); null für andere Codes. */
internal fun siteLoginQrToken(text: String): String? {
    // Text that is not a valid URI, for example text containing spaces, yields null instead of
    // throwing.
    val uri = runCatching { java.net.URI(text) }.getOrNull() ?: return null
    // The scheme must be exactly http or https in lower case. The path check is a substring match,
    // so both /site-login/ and /loginx pass.
    if (uri.scheme !in setOf("http", "https") || uri.path?.contains("login") != true) return null
    // Uses the raw query, so the token stays percent-encoded: token=abc%3D yields abc%3D, and
    // token= with nothing after it yields null. substringAfter cuts at the first '=', so a token
    // that itself contains '=' is kept whole.
    return uri.rawQuery?.split('&')?.firstOrNull { it.startsWith("token=") }?.substringAfter('=')?.ifBlank { null }
}

/** Zeitangabe des Servers (ISO-8601, mit oder ohne Zone) als "dd.MM.yyyy HH:mm" in Ortszeit. */
internal fun formatDeviceTime(value: String?): String? {
    if (value.isNullOrBlank()) return null
    val out = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
    // First tries a timestamp with an offset or Z and converts it to the device's zone; if that
    // fails, a timestamp without a zone is taken as already being local time.
    val parsed = runCatching { OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime() }.getOrNull()
        ?: runCatching { LocalDateTime.parse(value) }.getOrNull()
    // Text that neither form can parse is returned unchanged instead of null, so callers still
    // show it.
    return parsed?.format(out) ?: value
}
