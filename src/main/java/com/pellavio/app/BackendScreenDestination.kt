/*
 * Gates the admin backend behind a password dialog, then connects the view model's state and
 * actions to BackendScreen. The invoke composable keeps its unlock state in remembered values and
 * shows only the dialog until verifyAdminPassword reports success. Until then it returns early, so
 * none of the view model flows are collected. After unlock it collects the view model StateFlows
 * as Compose state, reads the initial tab from the back stack entry and shows status messages as
 * toasts. It passes BackendScreen those values plus lambdas that call view model methods (several
 * launched in viewModelScope) or navigate to other routes. Leaving the dialog in any way pops this
 * destination off the back stack.
 */
package com.pellavio.app

import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.lifecycle.viewModelScope
import com.pellavio.app.data.local.UserEntity
import com.pellavio.app.ui.adminDeleteUser
import com.pellavio.app.ui.adminMakeCreator
import com.pellavio.app.ui.adminMakeModerator
import com.pellavio.app.ui.adminMessageCreatorApplication
import com.pellavio.app.ui.createIrisToken
import com.pellavio.app.ui.loadAdminCreatorApplications
import com.pellavio.app.ui.loadAdminDiamondRate
import com.pellavio.app.ui.loadAdminLogs
import com.pellavio.app.ui.loadIrisTokens
import com.pellavio.app.ui.refreshInstances
import com.pellavio.app.ui.restartServer
import com.pellavio.app.ui.restartSmsGateway
import com.pellavio.app.ui.restartTurnServer
import com.pellavio.app.ui.screens.BackendScreen
import com.pellavio.app.ui.setDiamondRate
import com.pellavio.app.ui.startInstance
import com.pellavio.app.ui.stopBackupInstance
import com.pellavio.app.ui.stopInstance
import kotlinx.coroutines.launch

/**
 * BackendScreenDestination
 *
 * Composable implementation of the `backend` navigation destination.
 * Shows an unlock dialog first; the admin backend is only composed once it has been unlocked.
 */
internal class BackendScreenDestination(
    private val navController: NavHostController,
    private val activity: MainActivity,
    private val currentUser: State<UserEntity?>
) {

    /**
     * Called from the navigation graph's content lambda for this destination, with the back stack
     * entry supplying the arguments.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // ==================== Unlock State ====================

        var unlocked by remember { mutableStateOf(false) }
        // Typed password, held only in this composition and passed unchanged to
        // verifyAdminPassword; an empty field is not blocked and is sent as well.
        var password by remember { mutableStateOf("") }
        // Text shown under the field after a failed check; null hides it through the let further
        // down.
        var errorMessage by remember { mutableStateOf<String?>(null) }
        // Drives the field's red error outline; it is set together with errorMessage on failure
        // and cleared together with it on every edit.
        var isError by remember { mutableStateOf(false) }
        // True while a check is pending; it disables the unlock button so a second tap cannot
        // start another check, and the callback sets it back to false on both outcomes.
        var isVerifying by remember { mutableStateOf(false) }

        // Until unlocked is true only the dialog is composed; the backend below is reached only
        // after the callback flips the flag and the function recomposes.
        if (!unlocked) {
            // Dismissing the dialog by back press or outside tap pops this destination, just like
            // the cancel button, so closing the dialog never reveals the backend.
            AlertDialog(
                onDismissRequest = { navController.popBackStack() },
                confirmButton = {
                    TextButton(
                        enabled = !isVerifying,
                        onClick = {
                            isVerifying = true
                            activity.viewModel.verifyAdminPassword(password) { success ->
                                isVerifying = false
                                // Only the boolean result decides here: true unlocks, false shows
                                // the error and keeps the dialog open with the typed password
                                // still in the field.
                                if (success) {
                                    // A message left from elsewhere is not this screen's result.
                                    activity.viewModel.clearStatusMessage()
                                    // Clearing runs before this flag flips, so when the backend is
                                    // first composed the status message effect below starts
                                    // without leftover text to toast. The flag uses remember, not
                                    // rememberSaveable, so it is lost when the activity is
                                    // recreated or this composition is disposed, and the dialog
                                    // then asks again.
                                    unlocked = true
                                } else {
                                    // The error state stays until the next edit in the field
                                    // resets it.
                                    isError = true
                                    errorMessage = "Falsches Passwort"
                                }
                            }
                        }
                    ) { Text("Entsperren") }
                },
                dismissButton = {
                    TextButton(onClick = { navController.popBackStack() }) { Text("Abbrechen") }
                },
                icon = { Icon(Icons.Default.Lock, contentDescription = null) },
                title = { Text("Backend") },
                text = {
                    Column {
                        // Every edit resets both error fields, so the message from the last failed
                        // attempt disappears as soon as the user types again.
                        OutlinedTextField(
                            value = password,
                            onValueChange = {
                                password = it
                                isError = false
                                errorMessage = null
                            },
                            label = { Text("Passwort") },
                            isError = isError,
                            visualTransformation = PasswordVisualTransformation(),
                            singleLine = true
                        )
                        // Rendered only while errorMessage is non-null, in the theme's error
                        // colour.
                        errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    }
                }
            )
            // Returning here leaves every collectAsState call below uncomposed, so the view model
            // flows are collected only after unlock; once unlocked is true the next recomposition
            // skips the dialog and continues below.
            return
        }

        // ==================== ViewModel State ====================

        val adminLogs by activity.viewModel.adminLogs.collectAsState()
        // Each of these reads a view model StateFlow; collectAsState without an initial value
        // starts from the flow's current value, and any change recomposes this function and hands
        // the new value to BackendScreen.
        val serverStatus by activity.viewModel.serverStatus.collectAsState()
        val turnStatus by activity.viewModel.turnStatus.collectAsState()
        val contactListAnimation by activity.viewModel.contactListAnimation.collectAsState()
        val restartLog by activity.viewModel.restartLog.collectAsState()
        val isRestarting by activity.viewModel.isRestarting.collectAsState()
        val adminSearchResults by activity.viewModel.adminSearchResults.collectAsState()
        val adminActionMessage by activity.viewModel.adminActionMessage.collectAsState()
        val instancesHealth by activity.viewModel.instancesHealth.collectAsState()
        val adminStats by activity.viewModel.adminStats.collectAsState()
        val adminServerInfo by activity.viewModel.adminServerInfo.collectAsState()
        val adminSupportTickets by activity.viewModel.adminSupportTickets.collectAsState()
        val adminSupportActionMessage by activity.viewModel.adminSupportActionMessage.collectAsState()
        // Loading flag and error of the support ticket list are separate flows; the list is
        // reloaded through loadAdminSupportTickets, which receives an empty string when the screen
        // passes null.
        val adminSupportLoading by activity.viewModel.adminSupportLoading.collectAsState()
        val adminSupportLoadError by activity.viewModel.adminSupportLoadError.collectAsState()
        // Creator applications are reloaded by launching loadAdminCreatorApplications in
        // viewModelScope, so the call runs in the view model's scope rather than this
        // composition's.
        val adminCreatorApplications by activity.viewModel.adminCreatorApplications.collectAsState()
        val adminCreatorApplicationsLoading by activity.viewModel.adminCreatorApplicationsLoading.collectAsState()
        val adminCreatorApplicationsError by activity.viewModel.adminCreatorApplicationsError.collectAsState()
        val adminCreatorApplicationActionMessage by activity.viewModel.adminCreatorApplicationActionMessage.collectAsState()
        // Log and running flag for the failover commands, passed next to the three runFailover
        // actions and clearFailoverLog.
        val failoverLog by activity.viewModel.failoverLog.collectAsState()
        val failoverRunning by activity.viewModel.failoverRunning.collectAsState()
        // Same pattern as the support tickets: loadAdminUserReports is called with it.orEmpty(),
        // so a null filter from the screen becomes an empty string.
        val adminUserReports by activity.viewModel.adminUserReports.collectAsState()
        val adminUserReportsLoading by activity.viewModel.adminUserReportsLoading.collectAsState()
        val adminUserReportsError by activity.viewModel.adminUserReportsError.collectAsState()
        // Bundle.getInt yields 0 for a missing key and the elvis covers an entry without
        // arguments, so a route argument of 2 arrives as 2 and no argument arrives as 0.
        val initialTab = backStackEntry.arguments?.getInt("initialTab") ?: 0
        // onLoadDiamondRate and onSetDiamondRate below both launch in viewModelScope;
        // setDiamondRate gets an empty completion lambda, so its result is not handled here.
        val diamondToEuroRate by activity.viewModel.diamondToEuroRate.collectAsState()
        val onlyIrisMode by activity.viewModel.onlyIrisMode.collectAsState()
        val smsGatewayStatus by activity.viewModel.smsGatewayStatus.collectAsState()
        // Loading and creating Iris tokens run as coroutines in viewModelScope, while revoking
        // calls the view model directly.
        val irisTokens by activity.viewModel.irisTokens.collectAsState()
        val irisActionMessage by activity.viewModel.irisActionMessage.collectAsState()
        // Server actions without a state of their own (heal, relay restart, push setting) answer with the status message.
        val statusMessage by activity.viewModel.statusMessage.collectAsState()
        // Keyed on the message, the effect restarts whenever the text changes; a null value leaves
        // the let body unrun and shows nothing.
        LaunchedEffect(statusMessage) {
            // The message is cleared right after the short toast, the same call the unlock path
            // makes before the backend is first shown.
            statusMessage?.let { Toast.makeText(activity, it, Toast.LENGTH_SHORT).show(); activity.viewModel.clearStatusMessage() }
        }
        // False when no user is loaded or the user's isModerator is not true; this value is what
        // BackendScreen receives as isAdmin.
        val isModerator = currentUser.value?.isModerator == true

        // BackendScreen aufrufen
        BackendScreen(
            onBack = { navController.popBackStack() },
            adminLogs = adminLogs,
            onReloadAdminUsers = { activity.viewModel.viewModelScope.launch { activity.viewModel.loadAdminLogs(100) } },
            onReloadAdminStatus = { activity.viewModel.restartServer() },
            onRestartServer = { activity.viewModel.restartTurnServer() },
            onHealDatabase = { activity.viewModel.healDatabase() },
            serverStatus = serverStatus,
            turnStatus = turnStatus,
            onLoadStatus = { activity.viewModel.loadAdminStatus() },
            contactListAnimation = contactListAnimation,
            onContactListAnimationChange = { activity.viewModel.setContactListAnimation(it) },
            onSendGlobalLumis = { activity.viewModel.sendAdminGlobalLumis(it) },
            restartLog = restartLog,
            isRestarting = isRestarting,
            onClearRestartLog = { activity.viewModel.clearRestartLog() },
            adminSearchResults = adminSearchResults,
            adminActionMessage = adminActionMessage,
            onAdminSearchUsers = { activity.viewModel.adminSearchUsers(it) },
            onBlockUser = { activity.viewModel.adminBlockUser(it) },
            onUnblockUser = { activity.viewModel.adminUnblockUser(it) },
            onDeleteUser = { activity.viewModel.viewModelScope.launch { activity.viewModel.adminDeleteUser(it) } },
            onVerifyAge = { activity.viewModel.adminVerifyAge(it) },
            onMakeCreator = { activity.viewModel.viewModelScope.launch { activity.viewModel.adminMakeCreator(it) } },
            onMakeModerator = { activity.viewModel.viewModelScope.launch { activity.viewModel.adminMakeModerator(it) } },
            onRemoveModerator = { activity.viewModel.adminRemoveModerator(it) },
            onResetUsers = { activity.viewModel.adminResetUsers() },
            onResetAll = { activity.viewModel.adminResetAll() },
            onClearAdminActionMessage = { activity.viewModel.clearAdminActionMessage() },
            isAdmin = isModerator,
            instancesHealth = instancesHealth,
            onRefreshInstances = { activity.viewModel.viewModelScope.launch { activity.viewModel.refreshInstances() } },
            onStartInstance = { activity.viewModel.startInstance(it) },
            onStopInstance = { activity.viewModel.viewModelScope.launch { activity.viewModel.stopInstance(it) } },
            onStartBackupInstance = { activity.viewModel.startBackupInstance(it) },
            onStopBackupInstance = { activity.viewModel.viewModelScope.launch { activity.viewModel.stopBackupInstance(it) } },
            failoverLog = failoverLog,
            isFailoverRunning = failoverRunning,
            onRunFailoverStatus = { activity.viewModel.runFailoverStatus() },
            onRunFailoverPromote = { activity.viewModel.runFailoverPromote() },
            onRunFailoverRecover = { activity.viewModel.runFailoverRecover() },
            onClearFailoverLog = { activity.viewModel.clearFailoverLog() },
            adminServerInfo = adminServerInfo,
            onLoadAdminServerInfo = { activity.viewModel.loadAdminServerInfo() },
            adminStats = adminStats,
            onLoadAdminStats = { activity.viewModel.loadAdminStats() },
            adminSupportTickets = adminSupportTickets,
            adminSupportActionMessage = adminSupportActionMessage,
            adminSupportLoading = adminSupportLoading,
            adminSupportLoadError = adminSupportLoadError,
            onLoadSupportTickets = { activity.viewModel.loadAdminSupportTickets(it.orEmpty()) },
            onReplySupportTicket = { ticketId, reply, status ->
                activity.viewModel.adminReplySupportTicket(ticketId, reply, status ?: "in_progress")
            },
            onUpdateSupportTicketStatus = { ticketId, status ->
                activity.viewModel.adminUpdateSupportTicketStatus(ticketId, status)
            },
            onClearSupportActionMessage = { activity.viewModel.clearAdminSupportActionMessage() },
            adminCreatorApplications = adminCreatorApplications,
            adminCreatorApplicationsLoading = adminCreatorApplicationsLoading,
            adminCreatorApplicationsError = adminCreatorApplicationsError,
            adminCreatorApplicationActionMessage = adminCreatorApplicationActionMessage,
            onLoadCreatorApplications = { activity.viewModel.viewModelScope.launch { activity.viewModel.loadAdminCreatorApplications(it) } },
            onApproveCreatorApplication = { activity.viewModel.adminApproveCreatorApplication(it) },
            onRejectCreatorApplication = { id, reason -> activity.viewModel.adminRejectCreatorApplication(id, reason) },
            onMessageCreatorApplication = { id, message, onSuccess, onError -> activity.viewModel.viewModelScope.launch { activity.viewModel.adminMessageCreatorApplication(id, message, onSuccess, onError) } },
            onClearCreatorApplicationActionMessage = { activity.viewModel.clearAdminCreatorApplicationActionMessage() },
            adminUserReports = adminUserReports,
            adminUserReportsLoading = adminUserReportsLoading,
            adminUserReportsError = adminUserReportsError,
            onLoadUserReports = { activity.viewModel.loadAdminUserReports(it.orEmpty()) },
            onUpdateReportStatus = { id, status -> activity.viewModel.adminUpdateReportStatus(id, status) },
            onOpenTeamAnnouncement = { navController.navigate("lethe_team_announcement") },
            onOpenUserManagement = { navController.navigate("admin_user_management") },
            initialTab = initialTab,
            diamondToEuroRate = diamondToEuroRate,
            onLoadDiamondRate = { activity.viewModel.viewModelScope.launch { activity.viewModel.loadAdminDiamondRate() } },
            onSetDiamondRate = { rate -> activity.viewModel.viewModelScope.launch { activity.viewModel.setDiamondRate(rate) {} } },
            onlyIrisMode = onlyIrisMode,
            onSetOnlyIrisMode = { activity.viewModel.setOnlyIrisMode(it) },
            onLoadServerSettings = { activity.viewModel.loadServerSettings() },
            smsGatewayStatus = smsGatewayStatus,
            onRefreshSmsGatewayStatus = { activity.viewModel.refreshSmsGatewayStatus() },
            onRestartSmsGateway = { activity.viewModel.restartSmsGateway() },
            onSendAnnouncement = { channel, message -> activity.viewModel.adminSendAnnouncement(channel, null, message, false, sendSms = true, onSuccess = { c -> Toast.makeText(activity, "SMS an $c Nutzer gesendet", Toast.LENGTH_LONG).show() }, onError = { e -> Toast.makeText(activity, e, Toast.LENGTH_LONG).show() }) },
            onOpenMusicLibrary = { navController.navigate("music_library_manage") },
            irisTokens = irisTokens,
            irisActionMessage = irisActionMessage,
            onLoadIrisTokens = { activity.viewModel.viewModelScope.launch { activity.viewModel.loadIrisTokens() } },
            onCreateIrisToken = { pkg -> activity.viewModel.viewModelScope.launch { activity.viewModel.createIrisToken(pkg) } },
            onRevokeIrisToken = { id -> activity.viewModel.revokeIrisToken(id) },
            onClearIrisActionMessage = { activity.viewModel.clearIrisActionMessage() }
        )
    }
}
