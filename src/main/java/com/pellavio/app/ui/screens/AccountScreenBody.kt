/*
 * Builds the scrollable account page as one column of titled SettingsSection blocks and gives each
 * block only the values and callbacks it needs. The profile and invitation blocks are always
 * shown. The settings, tutorial and session blocks appear only when their callbacks are non-null,
 * and backend security appears only for admins or moderators. Dialog visibility is passed down as
 * MutableState<Boolean> flags that the child sections can set; the body itself renders no dialog.
 * Apart from the scroll position, the body keeps no state of its own, and the caller owns all
 * values and flags.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pellavio.app.R

/**
 * Hauptinhalt der Account-Seite: Profil, Einladungslink, Einstellungen, Tutorial, Backend-Sicherheit, Sitzung.
 */
@Composable
fun AccountScreenBody(
    paddingValues: PaddingValues,
    onNavigateToNotifications: (() -> Unit)?,
    onNavigateToFriendeWerben: (() -> Unit)?,
    onResetOnboarding: (() -> Unit)?,
    isAdmin: Boolean,
    isModerator: Boolean,
    onLogout: (() -> Unit)?,
    onSwitchAccount: (() -> Unit)?,
    letheId: String,
    nearbyUsername: String,
    imageLauncher: ManagedActivityResultLauncher<String, Uri?>,
    profileImageUrl: String,
    ageVerified: Boolean,
    userName: String,
    isVerified: Boolean,
    showNameDialog: MutableState<Boolean>,
    onBuyVerification: ((Boolean, String) -> Unit) -> Unit,
    currentStyx: Int,
    verificationMessage: MutableState<String?>,
    verificationLoading: MutableState<Boolean>,
    userInfo: String,
    showInfoDialog: MutableState<Boolean>,
    userLinks: String,
    showLinksDialog: MutableState<Boolean>,
    userInstagram: String,
    showInstagramDialog: MutableState<Boolean>,
    userTiktok: String,
    showTiktokDialog: MutableState<Boolean>,
    userYoutube: String,
    showYoutubeDialog: MutableState<Boolean>,
    context: Context,
    fakeNumber: String,
    copiedNumber: MutableState<Boolean>,
    showChangePhoneDialog: MutableState<Boolean>,
    inviteLinkUrl: String,
    onShareInvite: () -> Unit,
    inviteLinkError: String,
    qrBitmap: State<Bitmap?>,
    onGenerateInvite: () -> Unit,
    inviteLinkLoading: Boolean,
    adminPanelPasswordSet: Boolean?,
    showAdminPanelPasswordDialog: MutableState<Boolean>,
    showLogoutDialog: MutableState<Boolean>
) {
    // Padding comes before verticalScroll, so the insets from paddingValues stay fixed around the
    // scroll area instead of scrolling with the content.
    Column(
        Modifier
            .fillMaxSize()
            .padding(paddingValues)
            .verticalScroll(rememberScrollState())
            .background(MaterialTheme.colorScheme.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Sektion 1: PROFIL
        SettingsSection(title = stringResource(R.string.account_section_profile)) {
            // Besides the display values, this block receives copiedNumber and every show…Dialog
            // flag as shared state it can flip, and it gets the same context that the invitation
            // block gets.
            AccountProfileSection(
                letheId = letheId,
                nearbyUsername = nearbyUsername,
                imageLauncher = imageLauncher,
                profileImageUrl = profileImageUrl,
                ageVerified = ageVerified,
                userName = userName,
                isVerified = isVerified,
                showNameDialog = showNameDialog,
                onBuyVerification = onBuyVerification,
                currentStyx = currentStyx,
                verificationMessage = verificationMessage,
                verificationLoading = verificationLoading,
                userInfo = userInfo,
                showInfoDialog = showInfoDialog,
                userLinks = userLinks,
                showLinksDialog = showLinksDialog,
                userInstagram = userInstagram,
                showInstagramDialog = showInstagramDialog,
                userTiktok = userTiktok,
                showTiktokDialog = showTiktokDialog,
                userYoutube = userYoutube,
                showYoutubeDialog = showYoutubeDialog,
                context = context,
                fakeNumber = fakeNumber,
                copiedNumber = copiedNumber,
                showChangePhoneDialog = showChangePhoneDialog
            )
        }
        // Each shown section is followed by a 16 dp gap. Optional sections keep their spacer
        // inside their own if, so no empty gap remains when they are hidden.
        Spacer(Modifier.height(16.dp))

        // Sektion 2: EINLADUNG
        SettingsSection(title = stringResource(R.string.account_section_invitation)) {
            // The loading and error values are plain snapshots, while qrBitmap is passed as a
            // State, so the section reads the current bitmap itself.
            AccountInvitationSection(
                inviteLinkUrl = inviteLinkUrl,
                onShareInvite = onShareInvite,
                inviteLinkError = inviteLinkError,
                qrBitmap = qrBitmap,
                onGenerateInvite = onGenerateInvite,
                inviteLinkLoading = inviteLinkLoading,
                context = context
            )
        }
        Spacer(Modifier.height(16.dp))

        // Sektion 3: EINSTELLUNGEN
        if (onNavigateToNotifications != null || onNavigateToFriendeWerben != null) {
            // The section is shown when at least one of the two navigation callbacks exists, and
            // both go through as nullable, so the section receives null for a missing one.
            SettingsSection(title = stringResource(R.string.account_section_settings)) {
                // The result of AccountSettingsSection becomes the receiver of with, and invoke()
                // is called on it, so that result must offer an invoke operator that takes no
                // arguments.
                with(AccountSettingsSection(
                    onNavigateToNotifications = onNavigateToNotifications,
                    onNavigateToFriendeWerben = onNavigateToFriendeWerben
                )) { invoke() }
            }
            Spacer(Modifier.height(16.dp))
        }

        // Tutorial Reset
        if (onResetOnboarding != null) {
            SettingsSection(title = stringResource(R.string.account_tutorial_section)) {
                AccountTutorialSection(onResetOnboarding = onResetOnboarding)
            }
            Spacer(Modifier.height(16.dp))
        }

        // Admin/Mod Panel Schutz
        if (isAdmin || isModerator) {
            SettingsSection(title = "Backend-Sicherheit") {
                // The nullable password-set flag is passed unchanged, so null stays distinct from
                // false. The click only raises showAdminPanelPasswordDialog.
                AccountBackendSecuritySection(
                    isAdminPanelPasswordSet = adminPanelPasswordSet,
                    onSetAdminPanelPasswordClick = { showAdminPanelPasswordDialog.value = true }
                )
            }
            Spacer(Modifier.height(16.dp))
        }

        // Sektion 4: SITZUNG
        if (onLogout != null || onSwitchAccount != null) {
            SettingsSection(title = stringResource(R.string.account_section_session)) {
                // Both callbacks may be null here, as long as one is not. showLogoutDialog goes
                // down as shared state.
                AccountSessionSection(
                    onSwitchAccount = onSwitchAccount,
                    onLogout = onLogout,
                    showLogoutDialog = showLogoutDialog
                )
            }
        }

        // The session block has no 16 dp spacer, so this closing 32 dp gap is the only space below
        // the last section.
        Spacer(Modifier.height(32.dp))
    }
}
