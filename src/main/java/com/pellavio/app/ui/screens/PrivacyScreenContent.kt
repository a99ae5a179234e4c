/*
 * Lays out the privacy settings screen as one scrolling column with three sections: app lock,
 * privacy options and legal links. Every state holder and callback it receives is only forwarded
 * to the section composables. It reads none of them itself, so changing what a section shows
 * happens in that section's items function, not here.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Column
import com.pellavio.app.R

@Composable
internal fun PrivacyScreenContent(
    padding: PaddingValues,
    biometricLockEnabled: androidx.compose.runtime.MutableState<Boolean>,
    pinSet: androidx.compose.runtime.MutableState<Boolean>,
    onSetAppLockBiometricEnabled: (Boolean) -> Unit,
    showSetPinDialog: androidx.compose.runtime.MutableState<Boolean>,
    onClearAppLockPin: () -> Unit,
    statusPermittedIds: List<String>,
    onlineStatusEnabled: androidx.compose.runtime.MutableState<Boolean>,
    onUpdatePrivacy: (Boolean, Boolean) -> Unit,
    readReceiptsEnabled: androidx.compose.runtime.MutableState<Boolean>,
    statusVisibleEnabled: androidx.compose.runtime.MutableState<Boolean>,
    onStatusVisibleChange: (Boolean) -> Unit,
    readReceiptAfterReplyEnabled: androidx.compose.runtime.MutableState<Boolean>,
    onReadReceiptAfterReplyChange: (Boolean) -> Unit,
    showContactPickerDialog: androidx.compose.runtime.MutableState<Boolean>,
    contactsIntegrationEnabled: androidx.compose.runtime.MutableState<Boolean>,
    context: Context,
    onContactsAppIntegrationChange: (Boolean) -> Unit,
    writeContactsLauncher: ManagedActivityResultLauncher<String, Boolean>
) {
    // Padding is applied before verticalScroll, so the scaffold insets stay outside the scrolling
    // area instead of scrolling away with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .verticalScroll(rememberScrollState())
            .background(MaterialTheme.colorScheme.background)
    ) {
        // Lock-related state goes here: the biometric flag, whether a PIN exists, the set-PIN
        // dialog flag and the callbacks that change or clear the lock.
        SettingsSection("App sichern") { PrivacyScreenBackupItems(biometricLockEnabled, pinSet, onSetAppLockBiometricEnabled, showSetPinDialog, onClearAppLockPin) }
        // All remaining privacy state goes to this section, along with the context and the
        // write-contacts launcher. The section can start the launcher itself when contacts
        // integration is switched on.
        SettingsSection(stringResource(R.string.privacy_section)) { PrivacyScreenSettingsItems(statusPermittedIds, onlineStatusEnabled, onUpdatePrivacy, readReceiptsEnabled, statusVisibleEnabled, onStatusVisibleChange, readReceiptAfterReplyEnabled, onReadReceiptAfterReplyChange, showContactPickerDialog, contactsIntegrationEnabled, context, onContactsAppIntegrationChange, writeContactsLauncher) }
        // The legal items receive only the context, so they hold no screen state of their own
        // here.
        SettingsSection(stringResource(R.string.privacy_legal_section)) { PrivacyScreenLegalItems(context) }
        // Trailing space keeps the last legal item clear of the bottom edge when the column is
        // scrolled to its end.
        Spacer(Modifier.height(32.dp))
    }
}
