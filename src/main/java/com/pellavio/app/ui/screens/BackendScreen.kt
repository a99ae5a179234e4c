/*
 * Builds the admin backend console from data and callbacks that the caller supplies.
 * `BackendScreen` holds only UI state in remembered `MutableState`s: the selected tab, the dialog
 * flags, the user search query and the expanded user. It passes these, together with all data, to
 * `BackendScreenContent`. While the log-viewer flag is set, it draws the log screen instead and
 * returns early. Deleting a user, both resets and both restarts can only be reached through
 * confirmation dialogs, which are drawn after the `Scaffold` so they sit on top of it. Each tab
 * composable starts its own loads from `LaunchedEffect`s, most of them keyed on the tab's local
 * filter.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Celebration
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.WorkOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.R
import com.pellavio.app.data.network.AdminServerInfoResponse
import com.pellavio.app.data.network.AdminSupportTicket
import com.pellavio.app.data.network.AdminUserReport
import com.pellavio.app.data.network.CreatorApplicationResponse
import com.pellavio.app.data.network.InstanceInfo
import com.pellavio.app.data.network.IrisTokenResponse
import com.pellavio.app.data.network.ServiceStatus
import com.pellavio.app.data.network.SmsGatewayStatusResponse
import com.pellavio.app.ui.MainViewModel

/**
 * These colors are internal, so other files in this module can use them. In this file `TextMuted`
 * marks secondary text such as empty-list notes, timestamps and closed tickets.
 */
internal val BrandOrange = Color(0xFFFF7A1A)
internal val BrandWhite = Color(0xFFFFFFFF)
internal val TextMuted = Color(0xFF9E9E9E)

/**
 * Admin-Backend: Server, Nutzer, Events, Support, Creator-Bewerbungen und Meldungen in Tabs.
 * Alle Daten und Aktionen kommen vom Aufrufer; der Screen hält nur Dialog- und Auswahlzustand.
 * [onReloadAdminUsers] lädt das Server-Log, [onReloadAdminStatus] startet nach Bestätigung das
 * Backend neu und [onRestartServer] den TURN-Server.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BackendScreen(
    onBack: () -> Unit,
    adminLogs: List<String>,
    onReloadAdminUsers: () -> Unit,
    onReloadAdminStatus: () -> Unit,
    onRestartServer: () -> Unit,
    onHealDatabase: () -> Unit,
    serverStatus: ServiceStatus,
    turnStatus: ServiceStatus,
    onLoadStatus: () -> Unit,
    contactListAnimation: String,
    onContactListAnimationChange: (String) -> Unit,
    onSendGlobalLumis: (LumisType) -> Unit,
    restartLog: List<String>,
    isRestarting: Boolean,
    onClearRestartLog: () -> Unit,
    adminSearchResults: List<MainViewModel.AdminUserResult>,
    adminActionMessage: String?,
    onAdminSearchUsers: (String) -> Unit,
    onBlockUser: (String) -> Unit,
    onUnblockUser: (String) -> Unit,
    onDeleteUser: (String) -> Unit,
    onVerifyAge: (String) -> Unit,
    onMakeCreator: (String) -> Unit,
    onMakeModerator: (String) -> Unit,
    onRemoveModerator: (String) -> Unit,
    onResetUsers: () -> Unit,
    onResetAll: () -> Unit,
    onClearAdminActionMessage: () -> Unit,
    isAdmin: Boolean,
    instancesHealth: List<InstanceInfo>?,
    onRefreshInstances: () -> Unit,
    onStartInstance: (String) -> Unit,
    onStopInstance: (String) -> Unit,
    onStartBackupInstance: (String) -> Unit,
    onStopBackupInstance: (String) -> Unit,
    failoverLog: List<String>,
    isFailoverRunning: Boolean,
    onRunFailoverStatus: () -> Unit,
    onRunFailoverPromote: () -> Unit,
    onRunFailoverRecover: () -> Unit,
    onClearFailoverLog: () -> Unit,
    adminServerInfo: AdminServerInfoResponse?,
    onLoadAdminServerInfo: () -> Unit,
    adminStats: Pair<Int, Int>?,
    onLoadAdminStats: () -> Unit,
    adminSupportTickets: List<AdminSupportTicket>,
    adminSupportActionMessage: String?,
    adminSupportLoading: Boolean,
    adminSupportLoadError: String?,
    onLoadSupportTickets: (String?) -> Unit,
    onReplySupportTicket: (String, String, String?) -> Unit,
    onUpdateSupportTicketStatus: (String, String) -> Unit,
    onClearSupportActionMessage: () -> Unit,
    adminCreatorApplications: List<CreatorApplicationResponse>,
    adminCreatorApplicationsLoading: Boolean,
    adminCreatorApplicationsError: String?,
    adminCreatorApplicationActionMessage: String?,
    onLoadCreatorApplications: (String?) -> Unit,
    onApproveCreatorApplication: (String) -> Unit,
    onRejectCreatorApplication: (String, String?) -> Unit,
    onMessageCreatorApplication: (String, String, () -> Unit, (String) -> Unit) -> Unit,
    onClearCreatorApplicationActionMessage: () -> Unit,
    adminUserReports: List<AdminUserReport>,
    adminUserReportsLoading: Boolean,
    adminUserReportsError: String?,
    onLoadUserReports: (String?) -> Unit,
    onUpdateReportStatus: (String, String) -> Unit,
    onOpenTeamAnnouncement: () -> Unit,
    onOpenUserManagement: () -> Unit,
    initialTab: Int,
    diamondToEuroRate: Double,
    onLoadDiamondRate: () -> Unit,
    onSetDiamondRate: (Double) -> Unit,
    onlyIrisMode: Boolean,
    onSetOnlyIrisMode: (Boolean) -> Unit,
    onLoadServerSettings: () -> Unit,
    smsGatewayStatus: SmsGatewayStatusResponse?,
    onRefreshSmsGatewayStatus: () -> Unit,
    onRestartSmsGateway: () -> Unit,
    onSendAnnouncement: (String, String) -> Unit,
    onOpenMusicLibrary: () -> Unit,
    irisTokens: List<IrisTokenResponse>,
    irisActionMessage: String?,
    onLoadIrisTokens: () -> Unit,
    onCreateIrisToken: (String) -> Unit,
    onRevokeIrisToken: (String) -> Unit,
    onClearIrisActionMessage: () -> Unit,
) {
    // The context is needed only to start the share chooser in the log viewer's top bar.
    val context = LocalContext.current
    // Each tab is a Triple of label, icon and index, remembered once. The explicit "\n" in the
    // applications label breaks it over two lines.
    val tabs = remember {
        listOf(
            Triple("Server", Icons.Default.Dns, 0),
            Triple("Nutzer", Icons.Default.People, 1),
            Triple("Events", Icons.Default.Celebration, 2),
            Triple("Support", Icons.Default.SupportAgent, 3),
            Triple("Bewer-\nbungen", Icons.Default.WorkOutline, 4),
            Triple("Meldungen", Icons.Default.Flag, 5),
        )
    }
    // The clamp keeps the index inside the six tabs. For example, `initialTab` 9 becomes 5 and -1
    // becomes 0. Because `remember` has no key, a later change to `initialTab` does not move the
    // selection.
    val selectedTab = remember { mutableStateOf(initialTab.coerceIn(0, tabs.size - 1)) }
    // Each flag opens one dialog or view drawn further down this function. They are passed into
    // the content as `MutableState`, so the tabs can set them.
    val showLogViewer = remember { mutableStateOf(false) }
    val showRestartConfirm = remember { mutableStateOf(false) }
    val showRestartTurnConfirm = remember { mutableStateOf(false) }
    val adminSearchQuery = remember { mutableStateOf("") }
    val expandedUserId = remember { mutableStateOf<String?>(null) }
    // Holds the id of the user waiting for delete confirmation; null means no dialog is shown.
    val showDeleteConfirmId = remember { mutableStateOf<String?>(null) }
    val showResetUsersConfirm = remember { mutableStateOf(false) }
    val showResetAllConfirm = remember { mutableStateOf(false) }
    val showLumisBroadcastDialog = remember { mutableStateOf(false) }
    // Both list states are remembered here, in the part that stays composed while the log viewer
    // replaces the `Scaffold`. Their scroll positions therefore survive opening and closing the
    // viewer.
    val consoleListState = rememberLazyListState()
    val logListState = rememberLazyListState()

    // Keyed on `Unit`, this runs once when the screen enters composition, not each time the log
    // viewer closes. The refresh action in the top bar repeats the same three calls.
    LaunchedEffect(Unit) {
        onLoadStatus()
        onRefreshInstances()
        onLoadAdminStats()
    }
    // Die Konsole des Neustarts zeigt immer die neueste Zeile.
    LaunchedEffect(restartLog.size) { if (restartLog.isNotEmpty()) consoleListState.animateScrollToItem(restartLog.size - 1) }

    // The early return also skips the dialogs below, so none of them can show while the log viewer
    // is open.
    if (showLogViewer.value) {
        // This effect sits inside the `if`, so it enters composition, and reloads the log, each
        // time the viewer is opened.
        LaunchedEffect(Unit) { onReloadAdminUsers() }
        BackendLogsScaffold(showLogViewer, onReloadAdminUsers, adminLogs, context, logListState)
        return
    }

    // `instancesHealth` null becomes an empty list. The announcement lambda adapts the tab's
    // nullable message to `onSendAnnouncement`'s non-null String, so a null message is sent as "".
    // Delete, reset and restart callbacks are not handed to the content. Their dialogs below call
    // them.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Backend") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück") } },
                actions = {
                    IconButton(onClick = onOpenMusicLibrary) { Icon(Icons.Default.LibraryMusic, "Musikbibliothek") }
                    IconButton(onClick = { onLoadStatus(); onRefreshInstances(); onLoadAdminStats() }) { Icon(Icons.Default.Refresh, "Aktualisieren") }
                }
            )
        }
    ) { padding ->
        BackendScreenContent(
            instancesHealth.orEmpty(), onStartInstance, onStopInstance, onStartBackupInstance, onStopBackupInstance,
            failoverLog, isFailoverRunning, onRunFailoverStatus, onRunFailoverPromote, onRunFailoverRecover, onClearFailoverLog,
            adminLogs, serverStatus, turnStatus, restartLog, isRestarting, onClearRestartLog, onHealDatabase, consoleListState,
            adminServerInfo, onLoadAdminServerInfo, diamondToEuroRate, onLoadDiamondRate, onSetDiamondRate,
            onlyIrisMode, onSetOnlyIrisMode, onLoadServerSettings, smsGatewayStatus, onRefreshSmsGatewayStatus, onRestartSmsGateway,
            { target, message -> onSendAnnouncement(target, message.orEmpty()) },
            irisTokens, irisActionMessage, onLoadIrisTokens, onCreateIrisToken, onRevokeIrisToken, onClearIrisActionMessage,
            selectedTab, tabs, showLogViewer, showRestartConfirm, showRestartTurnConfirm,
            adminSearchResults, adminActionMessage, adminSearchQuery, onAdminSearchUsers, onBlockUser, onUnblockUser, onVerifyAge,
            onMakeCreator, onMakeModerator, onRemoveModerator, expandedUserId, showDeleteConfirmId, showResetUsersConfirm,
            showResetAllConfirm, showLumisBroadcastDialog, onClearAdminActionMessage, adminStats, isAdmin,
            onOpenTeamAnnouncement, onOpenUserManagement, contactListAnimation, onContactListAnimationChange,
            adminSupportTickets, adminSupportActionMessage, adminSupportLoading, adminSupportLoadError, onLoadSupportTickets,
            onReplySupportTicket, onUpdateSupportTicketStatus, onClearSupportActionMessage,
            adminCreatorApplications, adminCreatorApplicationsLoading, adminCreatorApplicationsError, adminCreatorApplicationActionMessage,
            onLoadCreatorApplications, onApproveCreatorApplication, onRejectCreatorApplication, onMessageCreatorApplication,
            onClearCreatorApplicationActionMessage, adminUserReports, adminUserReportsLoading, adminUserReportsError,
            onLoadUserReports, onUpdateReportStatus, padding
        )
    }

    // The confirm button comes from `RestartButtonContent`, which receives `onReloadAdminStatus`
    // and the flag. The trailing `()` invokes the composable that it returns.
    if (showRestartConfirm.value) {
        AlertDialog(
            onDismissRequest = { showRestartConfirm.value = false },
            title = { Text("Server neu starten?") },
            text = { Text("Der Backend-Prozess wird neu gestartet; Verbindungen brechen kurz ab.") },
            confirmButton = { RestartButtonContent(onReloadAdminStatus, showRestartConfirm) { Text("Neustart") }() },
            dismissButton = { TextButton(onClick = { showRestartConfirm.value = false }) { Text(stringResource(R.string.cancel)) } }
        )
    }
    // Confirmation for restarting the relay server. Only the button composables built here receive
    // `onRestartServer`.
    if (showRestartTurnConfirm.value) {
        AlertDialog(
            onDismissRequest = { showRestartTurnConfirm.value = false },
            title = { Text(stringResource(R.string.restart_turn_server)) },
            text = { Text("Laufende Anrufe über den Relay-Server werden getrennt.") },
            confirmButton = { RestartTurnConfirmButton(onRestartServer, showRestartTurnConfirm) },
            dismissButton = { RestartTurnDismissButton(showRestartTurnConfirm) }
        )
    }
    // The dialog shows the user's name from the current search results. If the id is no longer
    // among them, for example after a new search, it shows the raw id.
    showDeleteConfirmId.value?.let { id ->
        val name = adminSearchResults.firstOrNull { it.id == id }?.name ?: id
        // The id is cleared after `onDeleteUser` is called, so the dialog closes right away,
        // whatever the outcome of the deletion.
        ConfirmDialog("Nutzer löschen?", "„$name“ und alle Daten werden endgültig gelöscht.", "Löschen",
            onConfirm = { onDeleteUser(id); showDeleteConfirmId.value = null }, onDismiss = { showDeleteConfirmId.value = null })
    }
    // Same pattern as the delete dialog: the reset callback runs and the flag is cleared in one
    // tap.
    if (showResetUsersConfirm.value) {
        ConfirmDialog("Alle Nutzer zurücksetzen?", "Alle Nutzerkonten werden gelöscht. Das lässt sich nicht rückgängig machen.", "Zurücksetzen",
            onConfirm = { onResetUsers(); showResetUsersConfirm.value = false }, onDismiss = { showResetUsersConfirm.value = false })
    }
    // This is the widest reset. As with the user reset, it is reachable only through this
    // confirmation.
    if (showResetAllConfirm.value) {
        ConfirmDialog("Alles zurücksetzen?", "Alle Daten des Servers (Nutzer, Nachrichten, Medien) werden gelöscht.", "Alles löschen",
            onConfirm = { onResetAll(); showResetAllConfirm.value = false }, onDismiss = { showResetAllConfirm.value = false })
    }
    // `confirmButton` is empty. The choice and the send happen inside `LumisBroadcastContent`,
    // which receives the send callback and the flag.
    if (showLumisBroadcastDialog.value) {
        AlertDialog(
            onDismissRequest = { showLumisBroadcastDialog.value = false },
            title = { Text("Lumis an alle senden") },
            text = { LumisBroadcastContent(onSendGlobalLumis, showLumisBroadcastDialog) },
            confirmButton = {},
            dismissButton = { LumisBroadcastCancelButton(showLumisBroadcastDialog) }
        )
    }
}

/**
 * This is the shared confirmation for destructive actions, with its confirm button in the theme's
 * error color. Tapping outside and the cancel button both call `onDismiss`.
 */
@Composable
private fun ConfirmDialog(title: String, text: String, confirm: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = {
            Button(onClick = onConfirm, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)) { Text(confirm) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } }
    )
}

// ── Log-Ansicht ──────────────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BackendLogsTopBar(showLogViewer: MutableState<Boolean>, onLoadAdminLogs: () -> Unit, adminLogs: List<String>, context: Context) {
    // The back arrow only clears `showLogViewer`, which makes `BackendScreen` draw its `Scaffold`
    // again. Share sends every log line joined by "\n" as text/plain through a chooser, and it is
    // disabled while the log is empty.
    TopAppBar(
        title = { Text(stringResource(R.string.backend_server_log)) },
        navigationIcon = { IconButton(onClick = { showLogViewer.value = false }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück") } },
        actions = {
            IconButton(onClick = onLoadAdminLogs) { Icon(Icons.Default.Refresh, "Neu laden") }
            IconButton(onClick = {
                val send = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, adminLogs.joinToString("\n")) }
                context.startActivity(Intent.createChooser(send, "Log teilen"))
            }, enabled = adminLogs.isNotEmpty()) { Icon(Icons.Default.Share, "Teilen") }
        }
    )
}

@Composable
internal fun BackendLogsBody(adminLogs: List<String>, logListState: LazyListState, paddingValues: PaddingValues) {
    // Every change in the number of log lines jumps to the last line. This uses `scrollToItem`,
    // which does not animate, unlike the restart console.
    LaunchedEffect(adminLogs.size) { if (adminLogs.isNotEmpty()) logListState.scrollToItem(adminLogs.size - 1) }
    // With no entries, a centered placeholder is shown and the list is not built at all.
    if (adminLogs.isEmpty()) {
        Box(Modifier.fillMaxSize().padding(paddingValues), contentAlignment = Alignment.Center) { Text("Keine Log-Einträge") }
        return
    }
    LazyColumn(Modifier.fillMaxSize().padding(paddingValues).padding(horizontal = 8.dp), state = logListState) {
        // `AdminLogItem(adminLogs)` returns an item composable, which is invoked with the item
        // scope and the row index.
        items(adminLogs.size, itemContent = { AdminLogItem(adminLogs)(this, it) })
    }
}

// ── Tab: Server ──────────────────────────────────────────────────────────────

private fun statusText(s: ServiceStatus) = when (s) {
    // `when` is used as an expression on the enum, so it must name every constant. A new status
    // will not compile until it gets a label here and a color in `statusColor`.
    ServiceStatus.ONLINE -> "Online"; ServiceStatus.OFFLINE -> "Offline"; ServiceStatus.STARTING -> "Startet …"
    ServiceStatus.ERROR -> "Fehler"; ServiceStatus.UNKNOWN -> "Unbekannt"
}

private fun statusColor(s: ServiceStatus) = when (s) {
    // OFFLINE and ERROR share the same color, and UNKNOWN falls back to `TextMuted`.
    ServiceStatus.ONLINE -> Color(0xFF4CAF50); ServiceStatus.STARTING -> Color(0xFFFFAA33)
    ServiceStatus.OFFLINE, ServiceStatus.ERROR -> Color(0xFFE53935); ServiceStatus.UNKNOWN -> TextMuted
}

/**
 * Shows the server tab: status rows, server controls, instances, failover, the diamond rate, push
 * mode and Iris tokens. It also holds the local state for the SMS broadcast and promote dialogs.
 * The promote action runs only from this tab's confirmation dialog.
 */
@Composable
internal fun ServerTab(
    instancesHealth: List<InstanceInfo>,
    onStartInstance: (String) -> Unit,
    onStopInstance: (String) -> Unit,
    onStartBackupInstance: (String) -> Unit,
    onStopBackupInstance: (String) -> Unit,
    failoverLog: List<String>,
    failoverRunning: Boolean,
    onFailoverStatus: () -> Unit,
    onFailoverPromote: () -> Unit,
    onFailoverRecover: () -> Unit,
    onClearFailoverLog: () -> Unit,
    adminLogs: List<String>,
    serverStatus: ServiceStatus,
    turnStatus: ServiceStatus,
    restartLog: List<String>,
    isRestarting: Boolean,
    onClearRestartLog: () -> Unit,
    onHealDatabase: () -> Unit,
    consoleListState: LazyListState,
    onShowLogViewer: () -> Unit,
    onShowRestartConfirm: () -> Unit,
    onShowRestartTurnConfirm: () -> Unit,
    adminServerInfo: AdminServerInfoResponse?,
    onLoadAdminServerInfo: () -> Unit,
    diamondToEuroRate: Double,
    onLoadDiamondRate: () -> Unit,
    onSetDiamondRate: (Double) -> Unit,
    onlyIrisMode: Boolean,
    onOnlyIrisModeChange: (Boolean) -> Unit,
    onLoadServerSettings: () -> Unit,
    smsGatewayStatus: SmsGatewayStatusResponse?,
    onRefreshSmsGatewayStatus: () -> Unit,
    onRestartSmsGateway: () -> Unit,
    onSendGroupAnnouncement: (String, String?) -> Unit,
    irisTokens: List<IrisTokenResponse>,
    irisActionMessage: String?,
    onLoadIrisTokens: () -> Unit,
    onCreateIrisToken: (String) -> Unit,
    onRevokeIrisToken: (String) -> Unit,
    onClearIrisActionMessage: () -> Unit,
) {
    // The clipboard is handed to the Iris token section.
    val clipboard = LocalClipboardManager.current
    val showSmsBroadcast = remember { mutableStateOf(false) }
    // The target starts at "all" and is kept between openings of the SMS dialog. Only the message
    // text is cleared after sending.
    val smsTarget = remember { mutableStateOf("all") }
    val smsMessage = remember { mutableStateOf("") }
    val showPromoteConfirm = remember { mutableStateOf(false) }
    // Keyed on the rate, so each newly loaded rate replaces whatever was typed. A rate of 0 or
    // less shows an empty field, and 0.25 shows "0.25".
    val rateInput = remember(diamondToEuroRate) { mutableStateOf(if (diamondToEuroRate > 0) diamondToEuroRate.toString() else "") }
    val rateSaved = remember { mutableStateOf<String?>(null) }
    val rateSaving = remember { mutableStateOf(false) }
    val irisPackageName = remember { mutableStateOf("") }

    // Loads server info, server settings, Iris tokens and the SMS gateway status once, when this
    // tab enters composition.
    LaunchedEffect(Unit) { onLoadAdminServerInfo(); onLoadServerSettings(); onLoadIrisTokens(); onRefreshSmsGatewayStatus() }
    // `DiamondRateLoadEffect` builds the suspend block that this effect runs once.
    LaunchedEffect(Unit, block = DiamondRateLoadEffect(onLoadDiamondRate))
    // The effect restarts each time `rateSaved` changes, and the state is handed to the block
    // built by `DiamondRateSavedMessageReset`.
    LaunchedEffect(rateSaved.value, block = DiamondRateSavedMessageReset(rateSaved))

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SettingsSection("Status") {
            // A colored dot next to the status text shows the state, using the colors from
            // `statusColor`.
            SettingsItem(Icons.Default.Dns, "Backend", statusText(serverStatus), trailing = { Text("●", color = statusColor(serverStatus)) })
            HorizontalDivider()
            SettingsItem(Icons.Default.Dns, "Relay (TURN)", statusText(turnStatus), trailing = { Text("●", color = statusColor(turnStatus)) })
            // The server info row appears only after the info has loaded. Tapping it loads the
            // info again.
            adminServerInfo?.let { info ->
                HorizontalDivider()
                // Uptime uses integer division, so 7199 seconds shows as 1 h. A null version
                // leaves just "Server" after `trim()`. `format` uses the default locale, so 12.46
                // GB may show as "12.5" or "12,5".
                SettingsItem(
                    Icons.Default.Memory, "Server ${info.version ?: ""}".trim(),
                    "Laufzeit ${info.uptimeSeconds / 3600} h · CPU ${"%.0f".format(info.cpuPercent)} % · RAM ${info.memoryUsedMb}/${info.memoryTotalMb} MB · " +
                        "Disk ${"%.1f".format(info.diskUsedGb)}/${"%.1f".format(info.diskTotalGb)} GB · ${info.activeConnections} Verbindungen",
                    onClick = onLoadAdminServerInfo
                )
            }
        }
        SettingsSection("Server") {
            // The object returned by `ServerTabColumnContent` becomes the receiver, so its
            // `Content()` is called inside this section.
            with(ServerTabColumnContent(adminLogs, restartLog, smsGatewayStatus, onShowLogViewer, serverStatus, onShowRestartConfirm, isRestarting,
                onClearRestartLog, consoleListState, turnStatus, onShowRestartTurnConfirm, showSmsBroadcast, onRefreshSmsGatewayStatus,
                onRestartSmsGateway, onHealDatabase)) { Content() }
        }
        SettingsSection("Instanzen") {
            // With no instances reported, the loop below draws nothing, so this note is the only
            // content of the section.
            if (instancesHealth.isEmpty()) Text("Keine Instanzen gemeldet", Modifier.padding(16.dp), color = TextMuted)
            instancesHealth.forEachIndexed { i, inst ->
                if (i > 0) HorizontalDivider()
                // Only the exact type "backup" counts as a backup. Any other value is labelled and
                // handled as primary.
                val backup = inst.type == "backup"
                SettingsItem(
                    Icons.Default.Dns, "${if (backup) "Backup" else "Primär"} ${inst.id} (Port ${inst.port})",
                    "${statusText(inst.status)} · ${inst.activeConnections} Verbindungen",
                    trailing = {
                        if (inst.status == ServiceStatus.ONLINE) {
                            // Only an ONLINE instance offers Stop. STARTING, OFFLINE, ERROR and
                            // UNKNOWN all offer Start. The type picks between the backup and
                            // primary callbacks.
                            OutlinedButton(onClick = { if (backup) onStopBackupInstance(inst.id) else onStopInstance(inst.id) }) { Text("Stop", fontSize = 11.sp) }
                        } else {
                            Button(onClick = { if (backup) onStartBackupInstance(inst.id) else onStartInstance(inst.id) }) { Text("Start", fontSize = 11.sp) }
                        }
                    }
                )
            }
        }
        SettingsSection("Failover") {
            // Promote is given only the confirmation flag, not `onFailoverPromote`. The promote
            // itself runs from the dialog further down.
            ServerTabFailoverContent(failoverRunning, failoverLog, onFailoverStatus, onFailoverRecover, showPromoteConfirm, onClearFailoverLog)
        }
        // `DiamondRateSectionContent` returns a content lambda, which is invoked with this
        // section's scope.
        SettingsSection("Diamanten-Kurs") { DiamondRateSectionContent(rateInput, onSetDiamondRate, rateSaved, rateSaving)(this) }
        SettingsSection("Push") { with(IrisPushSettingsContent(onlyIrisMode, onOnlyIrisModeChange)) { invoke() } }
        // `IrisTokenSection` builds the section's content from the token list, the package-name
        // field state and the clipboard. `invoke(this)` draws it in this section.
        SettingsSection("Iris-Tokens") {
            IrisTokenSection(irisActionMessage, irisTokens, onClearIrisActionMessage, onCreateIrisToken, irisPackageName, clipboard, onRevokeIrisToken).invoke(this)
        }
    }

    // The confirm and dismiss buttons come from content builders. The confirm builder is the only
    // place in this tab that receives `onFailoverPromote`.
    if (showPromoteConfirm.value) {
        AlertDialog(
            onDismissRequest = { showPromoteConfirm.value = false },
            title = { Text("Backup zum Primärserver machen?") },
            text = { Text("Der Backup-Server übernimmt alle Verbindungen. Nur ausführen, wenn der Primärserver ausgefallen ist.") },
            confirmButton = { PromoteConfirmButtonContent(onFailoverPromote, showPromoteConfirm)() },
            dismissButton = { PromoteDismissButtonContent(showPromoteConfirm)() }
        )
    }
    if (showSmsBroadcast.value) {
        AlertDialog(
            onDismissRequest = { showSmsBroadcast.value = false },
            title = { Text("SMS an Nutzer senden") },
            text = {
                Column {
                    // The first value of each pair is the target key sent with the message, and
                    // the second is its label. The row and the radio both set the same target.
                    listOf("all" to "Alle Nutzer", "creators" to "Creator", "moderators" to "Moderatoren").forEach { (value, label) ->
                        Row(Modifier.fillMaxWidth().clickable { smsTarget.value = value }, verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(selected = smsTarget.value == value, onClick = { smsTarget.value = value })
                            Text(label)
                        }
                    }
                    OutlinedTextField(smsMessage.value, { smsMessage.value = it }, Modifier.fillMaxWidth(), label = { Text("Nachricht") }, minLines = 3)
                }
            },
            confirmButton = {
                SmsGatewayBroadcastDialogContent({ target, message ->
                    onSendGroupAnnouncement(target, message)
                    // After the message is handed over, it is cleared and the dialog closes,
                    // before any result is known. The chosen target stays for next time.
                    smsMessage.value = ""
                    showSmsBroadcast.value = false
                }, smsTarget, smsMessage)
            },
            dismissButton = { TextButton(onClick = { showSmsBroadcast.value = false }) { Text(stringResource(R.string.cancel)) } }
        )
    }
}

// ── Tab: Nutzer ──────────────────────────────────────────────────────────────

@Composable
internal fun NutzerTab(
    query: String,
    onQueryChange: (String) -> Unit,
    results: List<MainViewModel.AdminUserResult>,
    actionMessage: String?,
    onSearch: (String) -> Unit,
    onBlock: (String) -> Unit,
    onUnblock: (String) -> Unit,
    onVerifyAge: (String) -> Unit,
    onMakeCreator: (String) -> Unit,
    onMakeModerator: (String) -> Unit,
    onRemoveModerator: (String) -> Unit,
    expandedUserId: String?,
    onExpand: (String?) -> Unit,
    onShowDeleteConfirm: (String?) -> Unit,
    onClearActionMessage: () -> Unit,
    adminStats: Pair<Int, Int>?,
    isModerator: Boolean,
    onNavigateToAnnouncement: () -> Unit,
    onNavigateToUserManagement: () -> Unit,
) {
    // Shows the user search tab as a single lazy list. Stats, moderator shortcuts, the search
    // field, the action message and the result cards are all list items.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The stats pair reads as (total, active). For example, (120, 8) shows "120 Nutzer · 8
        // aktiv". Nothing is shown until the stats are loaded.
        adminStats?.let { (total, active) ->
            item { Text("$total Nutzer · $active aktiv", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold) }
        }
        // The shortcuts to announcements and user management appear only when `isModerator` is
        // true.
        if (isModerator) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onNavigateToAnnouncement, modifier = Modifier.weight(1f)) {
                        Icon(Icons.Default.Campaign, null); Text(" Ankündigung", fontSize = 12.sp)
                    }
                    OutlinedButton(onClick = onNavigateToUserManagement, modifier = Modifier.weight(1f)) {
                        Icon(Icons.Default.Groups, null); Text(" Verwaltung", fontSize = 12.sp)
                    }
                }
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(query, onQueryChange, Modifier.weight(1f), placeholder = { Text("Name, Nummer oder ID") }, singleLine = true)
                // Search runs only on this button, not while typing. The query is trimmed, so "
                // anna " searches "anna". A blank query disables the button.
                IconButton(onClick = { onSearch(query.trim()) }, enabled = query.isNotBlank()) { Icon(Icons.Default.Refresh, "Suchen") }
            }
        }
        // The message stays until OK calls `onClearActionMessage`.
        actionMessage?.let { msg ->
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(msg, Modifier.weight(1f), color = MaterialTheme.colorScheme.primary)
                    TextButton(onClick = onClearActionMessage) { Text("OK") }
                }
            }
        }
        // This note appears whenever the field has text and the results are empty, also before the
        // search button has been pressed.
        if (results.isEmpty() && query.isNotBlank()) item { Text("Keine Treffer", color = TextMuted) }
        results.forEach { u ->
            item(key = u.id) {
                Card(Modifier.fillMaxWidth()) {
                    // `listOfNotNull` drops missing fields and unset flags. For example, number
                    // "A1", phone null and online give "A1 · online".
                    ListItem(
                        headlineContent = { Text(u.name, fontWeight = FontWeight.SemiBold) },
                        supportingContent = {
                            Text(listOfNotNull(u.fakeNumber, u.phone, if (u.isOnline) "online" else null,
                                if (u.isAdmin) "Admin" else null, if (u.isModerator) "Moderator" else null,
                                if (u.isCreator) "Creator" else null, if (u.isBlocked) "gesperrt" else null,
                                if (u.ageVerified) "Alter geprüft" else null).joinToString(" · "))
                        },
                        leadingContent = { Icon(Icons.Default.AdminPanelSettings, null) },
                        modifier = Modifier.clickable { onExpand(if (expandedUserId == u.id) null else u.id) }
                    )
                    if (expandedUserId == u.id) {
                        Column(Modifier.padding(horizontal = 12.dp, vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // Each toggle shows only the opposite of the current state. For
                                // example, a blocked user gets Entsperren, not Sperren.
                                if (u.isBlocked) OutlinedButton(onClick = { onUnblock(u.id) }) { Text("Entsperren", fontSize = 11.sp) }
                                else OutlinedButton(onClick = { onBlock(u.id) }) { Text("Sperren", fontSize = 11.sp) }
                                if (!u.ageVerified) OutlinedButton(onClick = { onVerifyAge(u.id) }) { Text("Alter bestätigen", fontSize = 11.sp) }
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // There is no button to remove the creator role here. Only users
                                // who are not creators get "Zum Creator".
                                if (!u.isCreator) OutlinedButton(onClick = { onMakeCreator(u.id) }) { Text("Zum Creator", fontSize = 11.sp) }
                                if (u.isModerator) OutlinedButton(onClick = { onRemoveModerator(u.id) }) { Text("Moderator entfernen", fontSize = 11.sp) }
                                else OutlinedButton(onClick = { onMakeModerator(u.id) }) { Text("Zum Moderator", fontSize = 11.sp) }
                            }
                            // Delete only sets the confirmation id. `onDeleteUser` itself is
                            // called from `BackendScreen`'s dialog.
                            Button(onClick = { onShowDeleteConfirm(u.id) }, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)) {
                                Text("Löschen", fontSize = 11.sp)
                            }
                            Spacer(Modifier.height(4.dp))
                        }
                    }
                }
            }
        }
    }
}

// ── Tab: Events ──────────────────────────────────────────────────────────────

@Composable
internal fun EventsTab(
    contactListAnimation: String,
    onSetAnimation: (String) -> Unit,
    onShowResetUsersConfirm: () -> Unit,
    onShowResetAllConfirm: () -> Unit,
    onShowLumisBroadcastDialog: () -> Unit,
) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SettingsSection("Event-Animation der Kontaktliste") {
            // The first value of each pair is the animation key passed to `onSetAnimation`. The
            // radio marks the key equal to `contactListAnimation`, so an unknown key leaves none
            // marked.
            listOf("none" to "Keine", "easter" to "Ostern", "may" to "Mai", "halloween" to "Halloween", "xmas" to "Weihnachten").forEachIndexed { i, (value, label) ->
                if (i > 0) HorizontalDivider()
                // Both the row and its radio call `onSetAnimation`.
                SettingsItem(Icons.Default.Celebration, label, onClick = { onSetAnimation(value) },
                    trailing = { RadioButton(selected = contactListAnimation == value, onClick = { onSetAnimation(value) }) })
            }
        }
        SettingsSection("Lumis") {
            // This only opens the broadcast dialog held by `BackendScreen`.
            SettingsItem(Icons.Default.Celebration, "Lumis an alle senden", "Vollbild-Effekt für alle verbundenen Nutzer", onClick = onShowLumisBroadcastDialog)
        }
        // `EventsTabResetContent` gets only the callbacks that open the confirmations. The resets
        // run from `BackendScreen`'s dialogs.
        SettingsSection("Gefahrenzone") { EventsTabResetContent(onShowResetUsersConfirm, onShowResetAllConfirm)(this) }
    }
}

// ── Tab: Support ─────────────────────────────────────────────────────────────

private val TICKET_STATUS = listOf("open" to "Offen", "in_progress" to "In Bearbeitung", "closed" to "Geschlossen")

/**
 * An unknown status is shown as it is. For example, "waiting" stays "waiting".
 */
internal fun ticketStatusLabel(status: String) = TICKET_STATUS.firstOrNull { it.first == status }?.second ?: status

/** Zeile eines Tickets in der Liste: Titel, Kategorie, Absender und Status. */
@Composable
internal fun SupportTicketListItem(ticket: AdminSupportTicket, onClick: () -> Unit) {
    // Null category, user name or date are left out of the subtitle. Closed tickets show their
    // status in `TextMuted`, all others in the primary color.
    ListItem(
        headlineContent = { SupportTicketTitle(ticket)() },
        supportingContent = { Text(listOfNotNull(ticket.category, ticket.userName, ticket.createdAt).joinToString(" · "), maxLines = 1) },
        trailingContent = { Text(ticketStatusLabel(ticket.status), color = if (ticket.status == "closed") TextMuted else MaterialTheme.colorScheme.primary, fontSize = 12.sp) },
        modifier = Modifier.clickable(onClick = onClick)
    )
}

/** Verlauf eines Tickets: Beschreibung, Anhänge und Antworten. */
@Composable
internal fun SupportTicketThread(ticket: AdminSupportTicket) {
    // There is no layout of its own here; the elements go into the caller's layout, which in
    // `SupportTab` is a `Column`.
    Text(ticket.description)
    if (ticket.attachments.isNotEmpty()) Text("${ticket.attachments.size} Anhänge", color = TextMuted, fontSize = 12.sp)
    // Admin replies are indented from the start and user replies from the end, so the two sides
    // sit apart like a chat.
    ticket.replies.forEach { r ->
        Card(Modifier.fillMaxWidth().padding(start = if (r.fromAdmin) 24.dp else 0.dp, end = if (r.fromAdmin) 0.dp else 24.dp)) {
            Column(Modifier.padding(10.dp)) {
                // A user reply without a name is labelled "Nutzer".
                Text(if (r.fromAdmin) "Support" else (ticket.userName ?: "Nutzer"), fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
                Text(r.message)
                r.createdAt?.let { Text(it, color = TextMuted, fontSize = 10.sp) }
            }
        }
    }
}

/**
 * Shows a support ticket list and, once a ticket is chosen, its detail view in the same place,
 * using local state for the filter, the choice and the reply draft.
 */
@Composable
internal fun SupportTab(
    tickets: List<AdminSupportTicket>,
    actionMessage: String?,
    loading: Boolean,
    loadError: String?,
    onLoad: (String?) -> Unit,
    onReply: (String, String, String?) -> Unit,
    onUpdateStatus: (String, String) -> Unit,
    onClearActionMessage: () -> Unit,
) {
    // A null filter means all statuses. It is also the "Alle" chip.
    val filter = remember { mutableStateOf<String?>(null) }
    val selectedTicket = remember { mutableStateOf<AdminSupportTicket?>(null) }
    val reply = remember { mutableStateOf("") }
    // Tickets reload on first composition and again whenever the filter changes.
    LaunchedEffect(filter.value) { onLoad(filter.value) }

    // The chosen ticket is looked up again by id in the current list, so reloaded replies and
    // status changes show up. If it is no longer listed, the stored copy is shown.
    val selected = selectedTicket.value?.let { sel -> tickets.firstOrNull { it.id == sel.id } ?: sel }
    if (selected != null) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                SupportTicketBackButton { selectedTicket.value = null }()
                Box(Modifier.weight(1f)) { SupportTicketTitle(selected)() }
            }
            Text("${selected.category} · ${selected.userName ?: ""} · ${ticketStatusLabel(selected.status)}", color = TextMuted, fontSize = 12.sp)
            SupportTicketThread(selected)
            OutlinedTextField(reply.value, { reply.value = it }, Modifier.fillMaxWidth(), label = { Text("Antwort") }, minLines = 3)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The trimmed reply is sent with the status "in_progress", and the draft is
                // cleared right away. A blank draft disables the button.
                Button(onClick = { onReply(selected.id, reply.value.trim(), "in_progress"); reply.value = "" }, enabled = reply.value.isNotBlank()) { Text("Antworten") }
                // Same as Antworten, but the status sent is "closed".
                OutlinedButton(onClick = { onReply(selected.id, reply.value.trim(), "closed"); reply.value = "" }, enabled = reply.value.isNotBlank()) { Text("Antworten & schließen") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // These chips call `onUpdateStatus` directly. The marked chip moves only after the
                // reloaded tickets bring the new status.
                TICKET_STATUS.forEach { (value, label) ->
                    FilterChip(selected = selected.status == value, onClick = { onUpdateStatus(selected.id, value) }, label = { Text(label, fontSize = 11.sp) })
                }
            }
        }
        // The early return keeps the list from being drawn under the detail view.
        return
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FilterChip(selected = filter.value == null, onClick = { filter.value = null }, label = { Text("Alle", fontSize = 11.sp) })
            TICKET_STATUS.forEach { (value, label) ->
                FilterChip(selected = filter.value == value, onClick = { filter.value = value }, label = { Text(label, fontSize = 11.sp) })
            }
        }
        actionMessage?.let { msg ->
            Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(msg, Modifier.weight(1f), color = MaterialTheme.colorScheme.primary)
                TextButton(onClick = onClearActionMessage) { Text("OK") }
            }
        }
        when {
            // The order matters. The spinner and the error replace the list only while it is
            // empty, so tickets already loaded stay visible during a reload or after a failed one.
            loading && tickets.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            loadError != null && tickets.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(loadError, color = MaterialTheme.colorScheme.error) }
            tickets.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Keine Tickets", color = TextMuted) }
            else -> LazyColumn(Modifier.fillMaxSize()) {
                // The key and content-type functions come from `SupportTabItemKey` and
                // `SupportTabItemContentType`. The row content is given `selectedTicket`.
                items(
                    tickets.size,
                    key = SupportTabItemKey({ it.id }, tickets),
                    contentType = SupportTabItemContentType({ null }, tickets),
                    itemContent = { SupportTabItemContent(tickets, selectedTicket)(this, it) }
                )
            }
        }
    }
}

// ── Tab: Bewerbungen ─────────────────────────────────────────────────────────

@Composable
internal fun BewerbungenTab(
    applications: List<CreatorApplicationResponse>,
    loading: Boolean,
    error: String?,
    actionMessage: String?,
    onLoad: (String?) -> Unit,
    onApprove: (String) -> Unit,
    onReject: (String, String?) -> Unit,
    onMessage: (String, String, () -> Unit, (String) -> Unit) -> Unit,
    onClearActionMessage: () -> Unit,
) {
    // The tab starts on "pending". A null filter means all applications, and a change reloads
    // them.
    val filter = remember { mutableStateOf<String?>("pending") }
    LaunchedEffect(filter.value) { onLoad(filter.value) }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf("pending" to "Offen", "approved" to "Angenommen", "rejected" to "Abgelehnt", null to "Alle").forEach { (value, label) ->
                    FilterChip(selected = filter.value == value, onClick = { filter.value = value }, label = { Text(label, fontSize = 11.sp) })
                }
                // Manual reload reuses the current filter and is disabled while a load is running.
                IconButton(onClick = { onLoad(filter.value) }, enabled = !loading) { BewerbungenTabLoadingContent(loading) }
            }
        }
        actionMessage?.let { msg ->
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(msg, Modifier.weight(1f), color = MaterialTheme.colorScheme.primary)
                    TextButton(onClick = onClearActionMessage) { Text("OK") }
                }
            }
        }
        error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
        // The empty note is hidden while loading, so it does not flash before the first results
        // arrive.
        if (!loading && applications.isEmpty()) item { Text("Keine Bewerbungen", color = TextMuted) }
        // Applications are keyed by id. A blank reject reason becomes null. For example, "  " is
        // trimmed to "" in the card and sent as null.
        items(
            applications.size,
            key = { applications[it].id },
            contentType = BewerbungenTabContentTypeLambda({ null }, applications),
            itemContent = {
                BewerbungenTabItemContent(
                    applications, it, CREATOR_CONTENT_TYPES, onApprove,
                    { id, reason -> onReject(id, reason.ifBlank { null }) }, onMessage,
                )
            },
        )
    }
}

/**
 * One creator application for the team: its data and messages, approve and reject (with an
 * optional reason) while it is pending, and a message to the applicant.
 */
@Composable
internal fun BewerbungCard(
    app: CreatorApplicationResponse,
    contentTypeLabels: Map<String, String>,
    onApprove: () -> Unit,
    onReject: (String) -> Unit,
    onSendMessage: (String, () -> Unit, (String) -> Unit) -> Unit,
) {
    // The two dialogs share one text field. Each opening clears it, so a draft from one does not
    // show in the other.
    val showReject = remember { mutableStateOf(false) }
    val showMessage = remember { mutableStateOf(false) }
    val text = remember { mutableStateOf("") }
    val messageError = remember { mutableStateOf<String?>(null) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(app.userName ?: app.userId, fontWeight = FontWeight.SemiBold)
            Text("${app.age} Jahre · ${app.email} · ${app.status}", color = TextMuted, fontSize = 12.sp)
            // Unknown content-type keys are shown as they are when the label map has no entry for
            // them.
            if (app.contentTypes.isNotEmpty()) Text("Inhalte: ${app.contentTypes.joinToString { contentTypeLabels[it] ?: it }}", fontSize = 12.sp)
            Text(app.bio)
            app.references?.takeIf { it.isNotBlank() }?.let { Text("Referenzen: $it", fontSize = 12.sp) }
            app.adminNote?.takeIf { it.isNotBlank() }?.let { Text("Notiz: $it", fontSize = 12.sp, color = TextMuted) }
            app.messages.forEach { m -> Text("${if (m.fromAdmin) "Team" else "Bewerber"}: ${m.message}", fontSize = 12.sp) }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Approve and reject are offered only while the status is "pending". Messages can
                // be sent in any status.
                if (app.status == "pending") {
                    Button(onClick = onApprove) { Text("Annehmen", fontSize = 11.sp) }
                    OutlinedButton(onClick = { text.value = ""; showReject.value = true }) { Text("Ablehnen", fontSize = 11.sp) }
                }
                TextButton(onClick = { text.value = ""; messageError.value = null; showMessage.value = true }) { Text("Nachricht", fontSize = 11.sp) }
            }
        }
    }

    // The reason is trimmed, and the dialog closes as soon as `onReject` is called.
    if (showReject.value) {
        AlertDialog(
            onDismissRequest = { showReject.value = false },
            title = { Text("Bewerbung ablehnen") },
            text = { OutlinedTextField(text.value, { text.value = it }, label = { Text("Begründung (optional)") }, minLines = 2) },
            confirmButton = { Button(onClick = { onReject(text.value.trim()); showReject.value = false }) { Text("Ablehnen") } },
            dismissButton = { TextButton(onClick = { showReject.value = false }) { Text(stringResource(R.string.cancel)) } }
        )
    }
    if (showMessage.value) {
        AlertDialog(
            onDismissRequest = { showMessage.value = false },
            title = { Text("Nachricht an ${app.userName ?: "Bewerber"}") },
            text = {
                Column {
                    OutlinedTextField(text.value, { text.value = it }, label = { Text("Nachricht") }, minLines = 3)
                    messageError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                Button(onClick = { onSendMessage(text.value.trim(), { showMessage.value = false }, { messageError.value = it }) }, enabled = text.value.isNotBlank()) { Text("Senden") }
            },
            dismissButton = { TextButton(onClick = { showMessage.value = false }) { Text(stringResource(R.string.cancel)) } }
        )
    }
}

// ── Tab: Meldungen ───────────────────────────────────────────────────────────

@Composable
internal fun MeldungenTab(
    reports: List<AdminUserReport>,
    loading: Boolean,
    error: String?,
    onLoad: (String?) -> Unit,
    onUpdateStatus: (String, String) -> Unit,
) {
    // Reports start filtered to "open". A null filter means all, and a change reloads them.
    val filter = remember { mutableStateOf<String?>("open") }
    LaunchedEffect(filter.value) { onLoad(filter.value) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf("open" to "Offen", "reviewed" to "Geprüft", "dismissed" to "Verworfen", null to "Alle").forEach { (value, label) ->
                    FilterChip(selected = filter.value == value, onClick = { filter.value = value }, label = { Text(label, fontSize = 11.sp) })
                }
            }
        }
        // The spinner shows only while the list is empty, so existing reports stay visible during
        // a reload.
        if (loading && reports.isEmpty()) item { CircularProgressIndicator() }
        error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
        if (!loading && reports.isEmpty()) item { Text("Keine Meldungen", color = TextMuted) }
        reports.forEach { r ->
            item(key = r.id) {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("${r.reportedUserName ?: r.reportedUserId} – ${r.reason}", fontWeight = FontWeight.SemiBold)
                        Text("Gemeldet von ${r.reporterName ?: r.reporterId}" + (r.createdAt?.let { " · $it" } ?: ""), color = TextMuted, fontSize = 12.sp)
                        if (r.details.isNotBlank()) Text(r.details)
                        if (r.context.isNotBlank()) Text(r.context, fontSize = 12.sp, color = TextMuted)
                        // Each card offers every status except its current one. For example, an
                        // open report shows Geprüft and Verwerfen, and an unknown status shows all
                        // three.
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            if (r.status != "reviewed") Button(onClick = { onUpdateStatus(r.id, "reviewed") }) { Text("Geprüft", fontSize = 11.sp) }
                            if (r.status != "dismissed") OutlinedButton(onClick = { onUpdateStatus(r.id, "dismissed") }) { Text("Verwerfen", fontSize = 11.sp) }
                            if (r.status != "open") TextButton(onClick = { onUpdateStatus(r.id, "open") }) { Text("Wieder öffnen", fontSize = 11.sp) }
                        }
                    }
                }
            }
        }
    }
}
