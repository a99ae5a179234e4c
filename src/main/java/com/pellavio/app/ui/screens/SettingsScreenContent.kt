/*
 * Holds every value, state flag and callback of the settings screen and, when invoked with the
 * scaffold padding, lays them out as one vertically scrolling column of titled sections. Each
 * section composable gets only its own slice of the constructor arguments. The MutableState fields
 * are passed in from outside, so a dialog or picker flag that a section writes is seen by any code
 * holding the same state object. Sections appear in a fixed order: profile, privacy,
 * notifications, dating, design, data and about, then admin only for admins.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pellavio.app.R
import com.pellavio.app.data.local.ThemeMode

/**
 * Scrollable body of the settings screen, laid out inside the scaffold padding.
 * The admin section is only shown when [isAdmin] is set.
 */
internal class SettingsScreenContent(
    private val isAdmin: Boolean,
    private val imageLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val profileImageUrl: String,
    private val userName: String,
    private val showNameDialog: MutableState<Boolean>,
    private val settingsCtx: Context,
    private val fakeNumber: String,
    private val copiedNumber: MutableState<Boolean>,
    private val onShareInvite: () -> Unit,
    private val onlineStatusEnabled: MutableState<Boolean>,
    private val onUpdatePrivacy: (Boolean, Boolean) -> Unit,
    private val readReceiptsEnabled: MutableState<Boolean>,
    private val notifEnabled: MutableState<Boolean>,
    private val onNotificationsChange: (Boolean) -> Unit,
    private val vibEnabled: MutableState<Boolean>,
    private val onVibrationChange: (Boolean) -> Unit,
    private val sndEnabled: MutableState<Boolean>,
    private val onSoundChange: (Boolean) -> Unit,
    private val datingRadiusKm: Float,
    private val onDatingRadiusChange: (Float) -> Unit,
    private val themeMode: ThemeMode,
    private val showThemeModeDialog: MutableState<Boolean>,
    private val primaryColor: Long,
    private val showPrimaryColorPicker: MutableState<Boolean>,
    private val accentColor: Long,
    private val showAccentColorPicker: MutableState<Boolean>,
    private val bubbleColor: Long,
    private val showBubbleColorPicker: MutableState<Boolean>,
    private val onResetToWhatsAppColors: () -> Unit,
    private val onExportData: () -> Unit,
    private val onImportData: () -> Unit,
    private val adminLogs: List<String>,
    private val onLoadAdminLogs: () -> Unit,
    private val showLogViewer: MutableState<Boolean>,
    private val showRestartConfirm: MutableState<Boolean>,
    private val onHealDatabase: () -> Unit
) {
    // Reads the constructor values on each composition. To change what is shown, pass new values
    // to a new instance, or change the MutableState contents.
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Padding comes before verticalScroll, so the scrolling area starts inside the scaffold
        // insets rather than under its bars. The background follows the scroll modifier, so it is
        // drawn on the scrolled content. rememberScrollState keeps the scroll offset across
        // recompositions.
        Column(
            modifier = Modifier.fillMaxSize().padding(padding)
                .verticalScroll(rememberScrollState())
                .background(MaterialTheme.colorScheme.background)
        ) {
            SettingsSection(stringResource(R.string.account_section_profile)) {
                // These arguments are positional, so their order must match the
                // ProfileSectionContent parameter list. Swapping two MutableState<Boolean> or
                // String values would still compile.
                ProfileSectionContent(
                    imageLauncher,
                    profileImageUrl,
                    userName,
                    showNameDialog,
                    settingsCtx,
                    fakeNumber,
                    copiedNumber,
                    onShareInvite
                )
            }
            // Each section is followed by a 16 dp gap. The admin gap sits inside the condition
            // below.
            Spacer(Modifier.height(16.dp))
            SettingsSection(stringResource(R.string.privacy_title)) {
                // Both privacy states share one callback that takes two flags. The callback is
                // passed between the two states, matching the parameter order of
                // PrivacySectionContent.
                PrivacySectionContent(onlineStatusEnabled, onUpdatePrivacy, readReceiptsEnabled)
            }
            Spacer(Modifier.height(16.dp))
            SettingsSection(stringResource(R.string.notifications_section)) {
                // Each toggle state is passed next to its own change callback. Keep these pairs
                // together when adding a setting.
                NotificationsSectionContent(
                    notifEnabled,
                    onNotificationsChange,
                    vibEnabled,
                    onVibrationChange,
                    sndEnabled,
                    onSoundChange
                )
            }
            Spacer(Modifier.height(16.dp))
            SettingsSection(stringResource(R.string.settings_dating_section)) {
                // The radius is a plain Float and not a state. The slider only changes through
                // onDatingRadiusChange and a recomposition with a new value.
                DatingSectionContent(datingRadiusKm, onDatingRadiusChange)
            }
            Spacer(Modifier.height(16.dp))
            SettingsSection(stringResource(R.string.design_title)) {
                // Each color is a Long, and its picker is shown through its own MutableState flag.
                // Setting that flag opens the picker wherever that state is observed.
                DesignSectionContent(
                    themeMode,
                    showThemeModeDialog,
                    primaryColor,
                    showPrimaryColorPicker,
                    accentColor,
                    showAccentColorPicker,
                    bubbleColor,
                    showBubbleColorPicker,
                    onResetToWhatsAppColors
                )
            }
            Spacer(Modifier.height(16.dp))
            SettingsSection(stringResource(R.string.info_data_section)) {
                DataSectionContent(onExportData, onImportData)
            }
            Spacer(Modifier.height(16.dp))
            // The URI handler is read from the composition here and passed down, so the about
            // section opens links through it.
            val uriHandler = LocalUriHandler.current
            SettingsSection(stringResource(R.string.settings_about_section)) {
                AboutSectionContent(uriHandler)
            }
            // For non-admin users the admin section and its leading spacer are both skipped, so
            // the page ends after the about section with no extra gap.
            if (isAdmin) {
                Spacer(Modifier.height(16.dp))
                SettingsSection(stringResource(R.string.settings_admin_section)) {
                    AdminSectionContent(
                        adminLogs,
                        onLoadAdminLogs,
                        showLogViewer,
                        showRestartConfirm,
                        onHealDatabase
                    )
                }
            }
            // The 32 dp bottom margin follows the last section, whether that is the about section
            // or the admin section.
            Spacer(Modifier.height(32.dp))
        }
    }
}
