/*
 * Renders the admin backend screen as a row of tabs built from the tabs list, with the content for
 * the index held in selectedTab shown below it. The caller owns all state. This composable reads
 * the values and MutableState holders passed in and forwards them, with callback lambdas, to one
 * of six tab composables chosen by index 0 through 5. Clicking a tab writes its index into
 * selectedTab, which recomposes the when block with a different branch. Dialog flags such as
 * showLogViewer and showRestartConfirm are only ever raised here, through small lambdas handed to
 * the tabs.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import com.pellavio.app.data.network.AdminServerInfoResponse
import com.pellavio.app.data.network.AdminSupportTicket
import com.pellavio.app.data.network.AdminUserReport
import com.pellavio.app.data.network.CreatorApplicationResponse
import com.pellavio.app.data.network.InstanceInfo
import com.pellavio.app.data.network.IrisTokenResponse
import com.pellavio.app.data.network.ServiceStatus
import com.pellavio.app.data.network.SmsGatewayStatusResponse
import com.pellavio.app.ui.MainViewModel

/** Backend screen body: a tab row followed by the content of the selected tab. */
@Composable
internal fun BackendScreenContent(
    // Failover State & Callbacks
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
    // Admin State & Callbacks
    adminLogs: List<String>,
    serverStatus: ServiceStatus,
    turnStatus: ServiceStatus,
    restartLog: List<String>,
    isRestarting: Boolean,
    onClearRestartLog: () -> Unit,
    onHealDatabase: () -> Unit,
    consoleListState: LazyListState,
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
    // Screen state
    selectedTab: MutableState<Int>,
    tabs: List<Triple<String, ImageVector, Int>>,
    showLogViewer: MutableState<Boolean>,
    showRestartConfirm: MutableState<Boolean>,
    showRestartTurnConfirm: MutableState<Boolean>,
    // Admin Panel Callbacks
    adminSearchResults: List<MainViewModel.AdminUserResult>,
    adminActionMessage: String?,
    adminSearchQuery: MutableState<String>,
    onAdminSearch: (String) -> Unit,
    onAdminBlock: (String) -> Unit,
    onAdminUnblock: (String) -> Unit,
    onAdminVerifyAge: (String) -> Unit,
    onAdminMakeCreator: (String) -> Unit,
    onAdminMakeModerator: (String) -> Unit,
    onAdminRemoveModerator: (String) -> Unit,
    expandedUserId: MutableState<String?>,
    showDeleteConfirmId: MutableState<String?>,
    showResetUsersConfirm: MutableState<Boolean>,
    showResetAllConfirm: MutableState<Boolean>,
    showLumisBroadcastDialog: MutableState<Boolean>,
    onClearAdminActionMessage: () -> Unit,
    adminStats: Pair<Int, Int>?,
    isModerator: Boolean,
    onNavigateToAnnouncement: () -> Unit,
    onNavigateToUserManagement: () -> Unit,
    contactListAnimation: String,
    onSetAnimation: (String) -> Unit,
    adminSupportTickets: List<AdminSupportTicket>,
    adminSupportActionMessage: String?,
    adminSupportLoading: Boolean,
    adminSupportLoadError: String?,
    onLoadAdminSupportTickets: (String?) -> Unit,
    onAdminReplySupportTicket: (String, String, String?) -> Unit,
    onAdminUpdateSupportTicketStatus: (String, String) -> Unit,
    onClearAdminSupportActionMessage: () -> Unit,
    adminCreatorApplications: List<CreatorApplicationResponse>,
    adminCreatorApplicationsLoading: Boolean,
    adminCreatorApplicationsError: String?,
    adminCreatorApplicationActionMessage: String?,
    onLoadAdminCreatorApplications: (String?) -> Unit,
    onAdminApproveCreatorApplication: (String) -> Unit,
    onAdminRejectCreatorApplication: (String, String?) -> Unit,
    onAdminMessageCreatorApplication: (String, String, onSuccess: () -> Unit, onError: (String) -> Unit) -> Unit,
    onClearAdminCreatorApplicationActionMessage: () -> Unit,
    adminUserReports: List<AdminUserReport>,
    adminUserReportsLoading: Boolean,
    adminUserReportsError: String?,
    onLoadAdminUserReports: (String?) -> Unit,
    onAdminUpdateReportStatus: (String, String) -> Unit,
    padding: PaddingValues
) {
    // Modifier order matters here. Padding is applied before background, so the background color
    // fills only the area inside the caller's padding and not the inset itself. fillMaxSize comes
    // first, so the column takes all the space it is offered.
    Column(modifier = Modifier.fillMaxSize().padding(padding).background(MaterialTheme.colorScheme.background)) {
        // Tab Row
        TabRow(
            selectedTabIndex = selectedTab.value
        ) {
            // Each tab is drawn from a Triple destructured into title and icon, and the third Int
            // is ignored here. The position in the list becomes the tab index, not any field of
            // the Triple, so the order of tabs must match the branch numbers in the when below:
            // the first entry selects ServerTab at 0. The title also serves as the icon's content
            // description and is limited to two lines at 11sp.
            tabs.forEachIndexed { index, (title, icon, _) ->
                Tab(
                    selected = selectedTab.value == index,
                    onClick = { selectedTab.value = index },
                    text = {
                        Text(
                            title,
                            fontWeight = FontWeight.SemiBold,
                            fontSize = 11.sp,
                            textAlign = TextAlign.Center,
                            maxLines = 2
                        )
                    },
                    icon = {
                        Icon(
                            imageVector = icon,
                            contentDescription = title
                        )
                    }
                )
            }
        }

        // Tab content
        when (selectedTab.value) {
            // The when has no else branch. Any selectedTab value outside 0..5, such as a seventh
            // entry in tabs at index 6, shows the tab row with nothing below it.
            0 -> { // SERVER
                // All arguments are positional except the three named dialog openers, so their
                // order must match ServerTab's parameter list exactly. Swapping two lambdas of the
                // same type, such as onStartInstance and onStopInstance, would still compile but
                // wire the wrong action. The three openers only ever set their flags to true.
                ServerTab(
                    instancesHealth, onStartInstance, onStopInstance, onStartBackupInstance, onStopBackupInstance,
                    failoverLog, failoverRunning,
                    onFailoverStatus, onFailoverPromote, onFailoverRecover, onClearFailoverLog,
                    adminLogs, serverStatus, turnStatus,
                    restartLog, isRestarting,
                    onClearRestartLog, onHealDatabase,
                    consoleListState,
                    onShowLogViewer = { showLogViewer.value = true },
                    onShowRestartConfirm = { showRestartConfirm.value = true },
                    onShowRestartTurnConfirm = { showRestartTurnConfirm.value = true },
                    adminServerInfo, onLoadAdminServerInfo,
                    diamondToEuroRate, onLoadDiamondRate, onSetDiamondRate,
                    onlyIrisMode, onOnlyIrisModeChange, onLoadServerSettings,
                    smsGatewayStatus, onRefreshSmsGatewayStatus, onRestartSmsGateway,
                    onSendGroupAnnouncement,
                    irisTokens, irisActionMessage, onLoadIrisTokens, onCreateIrisToken, onRevokeIrisToken, onClearIrisActionMessage
                )
            }
            1 -> { // NUTZER
                // NutzerTab receives plain values plus setter lambdas instead of the MutableState
                // holders. It can therefore write the search query, expanded user id and
                // delete-confirm id without knowing how they are stored. The two id setters store
                // whatever String? the tab passes, null included.
                NutzerTab(
                    adminSearchQuery.value, { adminSearchQuery.value = it },
                    adminSearchResults, adminActionMessage,
                    onAdminSearch, onAdminBlock, onAdminUnblock, onAdminVerifyAge,
                    onAdminMakeCreator, onAdminMakeModerator, onAdminRemoveModerator,
                    expandedUserId.value, { expandedUserId.value = it }, { showDeleteConfirmId.value = it },
                    onClearAdminActionMessage,
                    adminStats, isModerator, onNavigateToAnnouncement, onNavigateToUserManagement
                )
            }
            2 -> { // EVENTS
                // EventsTab gets only the current animation value, its setter, and three openers.
                // Each opener sets one flag to true: the reset-users dialog, the reset-all dialog
                // or the broadcast dialog.
                EventsTab(
                    contactListAnimation, onSetAnimation,
                    onShowResetUsersConfirm = { showResetUsersConfirm.value = true },
                    onShowResetAllConfirm = { showResetAllConfirm.value = true },
                    onShowLumisBroadcastDialog = { showLumisBroadcastDialog.value = true }
                )
            }
            3 -> { // SUPPORT
                // The support callbacks are passed by name, so their order here does not matter.
                // The loader takes a nullable String that goes straight through to the caller's
                // onLoadAdminSupportTickets.
                SupportTab(
                    adminSupportTickets, adminSupportActionMessage, adminSupportLoading, adminSupportLoadError,
                    onLoad = onLoadAdminSupportTickets,
                    onReply = onAdminReplySupportTicket,
                    onUpdateStatus = onAdminUpdateSupportTicketStatus,
                    onClearActionMessage = onClearAdminSupportActionMessage
                )
            }
            4 -> { // BEWERBUNGEN
                // The message callback is forwarded unchanged, including its onSuccess and onError
                // lambdas. Handling the result of a message to an applicant therefore stays
                // between this tab and the caller, and this composable holds no state for it.
                BewerbungenTab(
                    adminCreatorApplications, adminCreatorApplicationsLoading, adminCreatorApplicationsError, adminCreatorApplicationActionMessage,
                    onLoad = onLoadAdminCreatorApplications,
                    onApprove = onAdminApproveCreatorApplication,
                    onReject = onAdminRejectCreatorApplication,
                    onMessage = onAdminMessageCreatorApplication,
                    onClearActionMessage = onClearAdminCreatorApplicationActionMessage
                )
            }
            5 -> { // MELDUNGEN
                // MeldungenTab is the only tab here with no action message or clear callback. It
                // receives the reports with their loading and error state, plus the load and
                // status-update callbacks, all positionally.
                MeldungenTab(
                    adminUserReports, adminUserReportsLoading, adminUserReportsError,
                    onLoadAdminUserReports, onAdminUpdateReportStatus
                )
            }
        }
    }
}
