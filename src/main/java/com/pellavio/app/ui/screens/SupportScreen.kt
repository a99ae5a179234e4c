/*
 * Builds the support page from one composable that shows one of two views: a selected ticket's
 * thread with reply and delete, or a tab row with a form for a new ticket and the list of the
 * user's own tickets. All form and view state lives in remembered values inside the composable.
 * The ticket list comes from the view model's myTickets flow. It is reloaded on first display,
 * when the list tab is opened and after a successful submit. Network calls run in coroutines of
 * the composition's scope and report back through onSuccess/onError callbacks, which reset the
 * shared sending flag and show a snackbar.
 */
package com.pellavio.app.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pellavio.app.data.network.AdminSupportTicket
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.deleteSupportTicket
import com.pellavio.app.ui.loadMyTickets
import com.pellavio.app.ui.replyToSupportTicketBlock
import com.pellavio.app.ui.submitSupportTicket
import kotlinx.coroutines.launch

/**
 * Pairs of the category value sent with a ticket and the label shown for it. The list order is the
 * order of the filter chips. In the detail view a value missing from this list is shown as it is.
 */
private val SUPPORT_CATEGORIES = listOf("bug" to "Fehler", "account" to "Konto", "payment" to "Zahlung", "feature" to "Vorschlag", "other" to "Sonstiges")

/**
 * Support: neues Ticket (mit Bildern und optional dem App-Log) und die eigenen Tickets mit
 * Antworten des Teams.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SupportScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    // Tied to the composition, so snackbars and pending requests launched here are cancelled when
    // the screen leaves.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val tickets = viewModel.myTickets.collectAsState()
    // 0 is the new-ticket form, 1 is the list of own tickets.
    val tab = remember { mutableIntStateOf(0) }
    // While this is non-null, the detail view replaces the tab row entirely.
    val selectedTicket = remember { mutableStateOf<AdminSupportTicket?>(null) }
    // Must hold one of the first values of SUPPORT_CATEGORIES, or no chip shows as selected.
    val category = remember { mutableStateOf("bug") }
    val title = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    val images = remember { mutableStateOf<List<Uri>>(emptyList()) }
    val attachLogs = remember { mutableStateOf(true) }
    // Shared by reply and submit: set before a request starts and cleared in both callbacks. It
    // keeps either button disabled until the answer comes.
    val sending = remember { mutableStateOf(false) }
    val reply = remember { mutableStateOf("") }
    val confirmDelete = remember { mutableStateOf(false) }
    // New picks are appended, duplicates removed and the list cut to 5, keeping the earliest.
    // Example: with 4 images, picking 3 new ones gives 7 distinct, so only the first new one is
    // kept. A cancelled picker delivers an empty list and changes nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris -> images.value = (images.value + uris).distinct().take(5) }
    // showSnackbar suspends until the snackbar goes away, so each message gets its own coroutine
    // instead of blocking the caller.
    val toast: (String) -> Unit = { msg -> scope.launch { snackbarHostState.showSnackbar(msg) } }

    // Keyed on Unit, so it loads once when the screen first composes.
    LaunchedEffect(Unit) { viewModel.loadMyTickets() }

    // The fresh copy with the same id is taken from the current list, so a reload shows new
    // replies and status changes. The stored snapshot is used only while the ticket is missing
    // from the list.
    val selected = selectedTicket.value?.let { sel -> tickets.value.firstOrNull { it.id == sel.id } ?: sel }
    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        topBar = {
            TopAppBar(
                title = { if (selected != null) SupportTicketTitle(selected)() else Text("Support") },
                navigationIcon = {
                    if (selected != null) SupportTicketBackButton { selectedTicket.value = null }()
                    else IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück") }
                }
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            if (selected != null) {
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("${SUPPORT_CATEGORIES.firstOrNull { it.first == selected.category }?.second ?: selected.category} · ${ticketStatusLabel(selected.status)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                    SupportTicketThread(selected)
                    // Closed tickets take no replies, but the delete button below is still
                    // offered.
                    if (selected.status != "closed") {
                        OutlinedTextField(reply.value, { reply.value = it }, Modifier.fillMaxWidth(), label = { Text("Antwort") }, minLines = 3)
                        // The reply is trimmed before sending and the field is cleared only on
                        // success, so text typed before an error stays for another try.
                        Button(onClick = {
                            sending.value = true
                            scope.launch {
                                viewModel.replyToSupportTicketBlock(selected.id, reply.value.trim(),
                                    onSuccess = { sending.value = false; reply.value = ""; toast("Antwort gesendet") },
                                    onError = { sending.value = false; toast(it) })
                            }
                        }, enabled = !sending.value && reply.value.isNotBlank()) { Text("Antworten") }
                    }
                    // Only opens the confirmation; the dialog itself is drawn after the Scaffold.
                    TextButton(onClick = { confirmDelete.value = true }) { Text("Ticket löschen", color = MaterialTheme.colorScheme.error) }
                }
                // Ends the Column content here, so the tab row and tabs are not drawn under the
                // detail view.
                return@Column
            }
            TabRow(selectedTabIndex = tab.intValue) {
                Tab(selected = tab.intValue == 0, onClick = { tab.intValue = 0 }, text = { Text("Neues Ticket") })
                // Opening the list tab reloads the tickets each time.
                Tab(selected = tab.intValue == 1, onClick = { tab.intValue = 1; scope.launch { viewModel.loadMyTickets() } }, text = { Text("Meine Tickets (${tickets.value.size})") })
            }
            if (tab.intValue == 0) {
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Worum geht es?")
                    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        SUPPORT_CATEGORIES.forEach { (value, label) ->
                            FilterChip(selected = category.value == value, onClick = { category.value = value }, label = { Text(label) })
                        }
                    }
                    // Input longer than 120 characters, typed or pasted, is cut to the first 120.
                    OutlinedTextField(title.value, { title.value = it.take(120) }, Modifier.fillMaxWidth(), label = { Text("Betreff") }, singleLine = true)
                    OutlinedTextField(description.value, { description.value = it }, Modifier.fillMaxWidth(), label = { Text("Beschreibung") }, minLines = 5)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The picker is limited to image MIME types, and the counter shows how
                        // many of the 5 slots are used.
                        OutlinedButton(onClick = { picker.launch("image/*") }) { Icon(Icons.Default.AttachFile, null); Text(" Bilder (${images.value.size}/5)") }
                        if (images.value.isNotEmpty()) TextButton(onClick = { images.value = emptyList() }) { Text("Entfernen") }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = attachLogs.value, onCheckedChange = { attachLogs.value = it })
                        Text("App-Log anhängen (hilft bei der Fehlersuche)")
                    }
                    // Sends the trimmed title and description with the images and log choice. On
                    // success it clears title, description and images, switches to the list tab
                    // and reloads it. Category and log choice are kept. On error all input stays.
                    Button(
                        onClick = {
                            sending.value = true
                            scope.launch {
                                viewModel.submitSupportTicket(category.value, title.value.trim(), description.value.trim(), images.value, attachLogs.value,
                                    onSuccess = {
                                        sending.value = false
                                        title.value = ""; description.value = ""; images.value = emptyList()
                                        toast("Ticket gesendet – wir melden uns.")
                                        tab.intValue = 1
                                        scope.launch { viewModel.loadMyTickets() }
                                    },
                                    onError = { sending.value = false; toast(it) })
                            }
                        },
                        enabled = !sending.value && title.value.isNotBlank() && description.value.isNotBlank(),
                        modifier = Modifier.fillMaxWidth()
                    ) { if (sending.value) CircularProgressIndicator(strokeWidth = 2.dp) else Text("Absenden") }
                }
            } else {
                // A snapshot of the current list, so size, keys and item content in this pass all
                // read the same list.
                val list = tickets.value
                if (list.isEmpty()) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Noch keine Tickets", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                else LazyColumn(Modifier.fillMaxSize()) {
                    // Items are keyed by ticket id, and every item gets the null content type.
                    items(
                        list.size,
                        key = SupportTabItemKey({ it.id }, list),
                        contentType = SupportTabItemContentType({ null }, list),
                        itemContent = { SupportTabItemContent(list, selectedTicket)(this, it) }
                    )
                }
            }
        }
    }

    // Needs a selected ticket, because the dialog is only reachable from the detail view and reads
    // its title and id.
    if (confirmDelete.value && selected != null) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = { Text("Ticket löschen?") },
            text = { Text("„${selected.title}“ und alle Antworten werden gelöscht.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete.value = false
                    scope.launch {
                        // A successful delete clears the selection, which returns to the tab view.
                        // An error is shown as a snackbar and the ticket stays open.
                        viewModel.deleteSupportTicket(selected.id, onSuccess = { selectedTicket.value = null; toast("Ticket gelöscht") }, onError = toast)
                    }
                }) { Text("Löschen", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = false }) { Text("Abbrechen") } }
        )
    }
}
