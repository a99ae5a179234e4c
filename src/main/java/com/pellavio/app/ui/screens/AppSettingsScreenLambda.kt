/*
 * Renders the app settings screen body from values, callbacks and caller-owned MutableState
 * holders passed into the constructor. Calling the instance with the scaffold padding lays out a
 * vertically scrolling column. The column holds an optional push-transport section and dialog, an
 * optional notifications section, then chat, display and data sections, and finally an optional
 * key-backup result card. Dialog flags, password fields and the result message are MutableState
 * objects shared with the caller. Writes made here, such as dismissing a dialog or typing a
 * password, are therefore seen by the caller, and the caller's writes recompose this body.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pellavio.app.R
import com.pellavio.app.push.PushTransport
import com.pellavio.app.ui.KeyBackupInfo

// Scrollable body of the app settings screen, drawn inside the scaffold padding.
internal class AppSettingsScreenLambda(
    private val pushChoiceAvailable: Boolean,
    private val onPushTransportChange: ((PushTransport.Mode) -> Unit)?,
    private val onNavigateToNotifications: (() -> Unit)?,
    private val pushMode: MutableState<PushTransport.Mode>,
    private val showPushTransportDialog: MutableState<Boolean>,
    private val enterToSend: Boolean,
    private val screenshotNoticesEnabled: Boolean,
    private val chatBackupEnabled: Boolean,
    private val chatBackupProgress: Float,
    private val mediaEncryptionEnabled: Boolean,
    private val onNavigateToAudio: () -> Unit,
    private val onNavigateToMyMusic: () -> Unit,
    private val onEnterToSendChange: (Boolean) -> Unit,
    private val onScreenshotNoticesChange: (Boolean) -> Unit,
    private val onChatBackupChange: (Boolean) -> Unit,
    private val showChatBackupConsentDialog: MutableState<Boolean>,
    private val onMediaEncryptionChange: (Boolean) -> Unit,
    private val stealthScreenshots: Int,
    private val onBuyStealthScreenshots: () -> Unit,
    private val onNavigateToDesign: () -> Unit,
    private val onNavigateToPrivacy: () -> Unit,
    private val onNavigateToTor: () -> Unit,
    private val onNavigateToDecentralized: () -> Unit,
    private val onNavigateToAppEdit: () -> Unit,
    private val onNavigateToMultiAccount: () -> Unit,
    private val backupProgress: Float,
    private val onNavigateToFamily: () -> Unit,
    private val onNavigateToLogViewer: () -> Unit,
    private val exportPassword: MutableState<String>,
    private val exportPasswordConfirm: MutableState<String>,
    private val showExportDialog: MutableState<Boolean>,
    private val importPassword: MutableState<String>,
    private val showImportDialog: MutableState<Boolean>,
    private val backupPassphrase: MutableState<String>,
    private val backupPassphraseConfirm: MutableState<String>,
    private val showBackupDialog: MutableState<Boolean>,
    private val restorePassphrase: MutableState<String>,
    private val showRestoreDialog: MutableState<Boolean>,
    private val keyBackupInfo: KeyBackupInfo?,
    private val keyBackupResultMessage: MutableState<String?>,
) {
    // Declared as an operator so an instance can be called like a function with the scaffold's
    // padding values.
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Scaffold padding is applied before verticalScroll, so the scrolling area stays inside
        // the insets. The 8dp top padding comes after the scroll modifier, so it is part of the
        // scrolled content and moves with it.
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .verticalScroll(rememberScrollState())
            .padding(top = 8.dp)) {

            // Push transport section
            if (pushChoiceAvailable) {
                // This section is drawn only when pushChoiceAvailable is true. Its title is a
                // literal string, not a string resource.
                com.pellavio.app.ui.screens.SettingsSection("Benachrichtigungsdienst") { pushTransportSection(pushMode, showPushTransportDialog) }
                // Each optional section brings its own trailing spacer, so hiding a section leaves
                // no extra gap.
                Spacer(Modifier.height(8.dp))
            }
            // The dialog depends on the shared flag and a non-null callback, not on
            // pushChoiceAvailable. The null check lets the callback be passed on as non-null.
            if (showPushTransportDialog.value && onPushTransportChange != null) {
                // The remember call sits inside the if block, so the pending choice is dropped
                // when the dialog closes. It is seeded again from pushMode on the next open, so a
                // cancelled selection does not carry over.
                val selected = remember { mutableStateOf(pushMode.value) }
                // Dismissing by tapping outside the dialog only clears the flag. It never touches
                // pushMode or the callback.
                AlertDialog(
                    onDismissRequest = { showPushTransportDialog.value = false },
                    confirmButton = { pushTransportConfirm(onPushTransportChange, selected, pushMode, showPushTransportDialog) },
                    dismissButton = { pushTransportDismiss(showPushTransportDialog) },
                    icon = { pushTransportIcon() },
                    title = { pushTransportTitle() },
                    text = { pushTransportText(selected) },
                )
            }

            // Notifications section
            if (onNavigateToNotifications != null) {
                // This section is shown only when a navigation callback was supplied.
                com.pellavio.app.ui.screens.SettingsSection(stringResource(R.string.app_settings_section_notifications)) { notificationSettings(onNavigateToNotifications) }
                Spacer(Modifier.height(8.dp))
            }

            // Chat section
            com.pellavio.app.ui.screens.SettingsSection(stringResource(R.string.app_settings_section_chat)) {
                // showChatBackupConsentDialog is passed as the state holder itself rather than its
                // value, so chatSettings can read and write the same flag the caller owns.
                chatSettings(
                    enterToSend, screenshotNoticesEnabled, chatBackupEnabled, chatBackupProgress,
                    mediaEncryptionEnabled, onNavigateToAudio, onNavigateToMyMusic,
                    onEnterToSendChange, onScreenshotNoticesChange, onChatBackupChange,
                    showChatBackupConsentDialog, onMediaEncryptionChange, stealthScreenshots, onBuyStealthScreenshots
                )
            }
            // Spacer between the chat and display sections, which are always drawn.
            Spacer(Modifier.height(8.dp))

            // Display section
            com.pellavio.app.ui.screens.SettingsSection(stringResource(R.string.app_settings_section_display)) {
                // The display section only forwards navigation callbacks and holds no state of its
                // own.
                displaySettings(onNavigateToDesign, onNavigateToPrivacy, onNavigateToTor, onNavigateToDecentralized, onNavigateToAppEdit, onNavigateToMultiAccount)
            }
            Spacer(Modifier.height(8.dp))

            // Data section
            com.pellavio.app.ui.screens.SettingsSection(stringResource(R.string.info_data_section)) {
                // The export, import, backup and restore password fields and dialog flags are
                // passed as shared holders, so text typed in those dialogs lives in the caller's
                // state.
                dataSettings(
                    backupProgress, onNavigateToFamily, onNavigateToLogViewer,
                    exportPassword, exportPasswordConfirm, showExportDialog,
                    importPassword, showImportDialog,
                    backupPassphrase, backupPassphraseConfirm, showBackupDialog,
                    restorePassphrase, showRestoreDialog, keyBackupInfo
                )
            }

            // Key backup result card
            val resultMsg = keyBackupResultMessage.value
            // Reading keyBackupResultMessage.value during composition subscribes to it. Setting it
            // to null removes the card on the next recomposition.
            if (resultMsg != null) {
                Spacer(Modifier.height(8.dp))
                // The container colour is chosen by prefix. A message starting with any of the
                // four listed prefixes, for example "Keys successfully ...", gets
                // primaryContainer, and any other text gets errorContainer. keyBackupResultText
                // also receives the state holder, so it can change the message.
                Card(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = if (resultMsg.startsWith("Schlüssel erfolgreich") || resultMsg.startsWith("Schlüssel-Backup") || resultMsg.startsWith("Keys successfully") || resultMsg.startsWith("Key backup"))
                            MaterialTheme.colorScheme.primaryContainer
                        else MaterialTheme.colorScheme.errorContainer
                    )
                ) { keyBackupResultText(resultMsg, keyBackupResultMessage) }
            }
            // A fixed 32dp space closes the scroll content whether or not the result card is
            // shown.
            Spacer(Modifier.height(32.dp))
        }
    }
}
