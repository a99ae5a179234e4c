/*
 * Builds the entries of the contact list's overflow menu as a ColumnScope extension, so the caller
 * places them inside its own dropdown column. Most entries set showMenu to false and then either
 * call one of the navigation lambdas or raise a dialog flag in caller-owned MutableState, so the
 * caller decides what each action opens. Which entries appear depends on the current user: the
 * LetheID copy entry needs a letheId, age verification appears only while the user is unverified,
 * and backend settings appear only for admins or moderators. The account settings entry also
 * writes its bounds into accountMenuItemRect and is tinted during the PRIVACY_ACCOUNT_ITEM
 * onboarding step.
 */
package com.pellavio.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.DevicesOther
import androidx.compose.material.icons.filled.FamilyRestroom
import androidx.compose.material.icons.filled.Games
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.Toll
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R
import com.pellavio.app.data.local.UserEntity
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.OnboardingStep
import com.pellavio.app.ui.completeOnboardingStep
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * Flags and the onboarding step arrive as State or MutableState objects rather than plain values,
 * so click lambdas can read or write them when a click happens instead of capturing one snapshot.
 */
@Composable
internal fun ColumnScope.ContactlistMenuItems(
    currentOnboardingStep: State<OnboardingStep>,
    viewModel: MainViewModel,
    onNavigateToSettings: (String) -> Unit,
    onNavigateToAppSettings: () -> Unit,
    onNavigateToDevices: () -> Unit,
    onNavigateToCoins: () -> Unit,
    onNavigateToPayForCreator: () -> Unit,
    onNavigateToBlockedUsers: () -> Unit,
    onNavigateToSupport: () -> Unit,
    onNavigateToFamily: () -> Unit,
    onNavigateToAgeVerification: () -> Unit,
    currentUser: State<UserEntity?>,
    accountMenuItemRect: MutableState<Rect?>,
    showMenu: MutableState<Boolean>,
    showGameSelectionDialog: MutableState<Boolean>,
    showDeleteAccountConfirm: MutableState<Boolean>,
) {
    // Shadows the parameter with its current value, read during composition, so a change of user
    // recomposes the menu; a null user hides the copy, age verification and backend entries.
    val currentUser = currentUser.value
    val ctx = LocalContext.current

    // ── LetheID copy entry ────────────────────────────────────────────────────
    val letheId = currentUser?.letheId
    if (letheId != null) {
        // Keyed on ctx and letheId so the lambda is rebuilt when the id changes and never copies
        // an earlier id.
        val onCopy = remember(ctx, letheId) {
            {
                val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // "LetheID" is only the clip's label; the copied text is the id itself.
                cm.setPrimaryClip(ClipData.newPlainText("LetheID", letheId))
                Toast.makeText(
                    ctx,
                    ctx.getString(R.string.contacts_lethaid_copied),
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
        DropdownMenuItem(
            text = { LetheIdLabel(letheId) },
            onClick = onCopy,
            leadingIcon = { LetheIdIcon() },
            trailingIcon = { LetheIdCopyIcon() },
        )
        HorizontalDivider()
    }
    // Records the account item's bounds so the onboarding overlay can point at it.
    val onCaptureAccountRect = remember {
        { coords: LayoutCoordinates ->
            accountMenuItemRect.value = coords.boundsInRoot()
            Unit
        }
    }
    // boundsInRoot is recorded on every layout pass, so the rectangle follows the entry if the
    // menu moves; the 60% alpha background is added only while the onboarding step is
    // PRIVACY_ACCOUNT_ITEM.
    val accountItemModifier = Modifier
        .onGloballyPositioned(onCaptureAccountRect)
        .then(
            if (currentOnboardingStep.value == OnboardingStep.PRIVACY_ACCOUNT_ITEM)
                Modifier.background(MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.6f))
            else Modifier
        )
    // The key is the State object, not its value, so the lambda is not rebuilt when the step
    // changes; it reads currentOnboardingStep.value when clicked and so still sees the current
    // step.
    val onSettingsClick = remember(currentOnboardingStep, viewModel, onNavigateToSettings) {
        {
            showMenu.value = false
            if (currentOnboardingStep.value == OnboardingStep.PRIVACY_ACCOUNT_ITEM) {
                // Runs in viewModelScope, which outlives this composable, so marking the step
                // complete goes on after the menu closes and leaves composition; clicks in any
                // other step only navigate.
                viewModel.viewModelScope.launch { viewModel.completeOnboardingStep(OnboardingStep.PRIVACY_ACCOUNT_ITEM) }
            }
            // The same settings callback also takes "info" and "backend" further down, so the
            // string selects the settings section.
            onNavigateToSettings("account")
        }
    }
    DropdownMenuItem(
        text = { Text(stringResource(R.string.settings_title)) },
        onClick = onSettingsClick,
        leadingIcon = { Icon(Icons.Default.Settings, contentDescription = null) },
        modifier = accountItemModifier
    )
    val onAppSettingsClick = remember(onNavigateToAppSettings) {
        {
            showMenu.value = false
            onNavigateToAppSettings()
        }
    }
    DropdownMenuItem(
        text = { Text(stringResource(R.string.app_settings_title)) },
        onClick = onAppSettingsClick,
        leadingIcon = { Icon(Icons.Default.Tune, contentDescription = null) }
    )
    // This handler is written inline rather than remembered, so a new lambda is passed on each
    // recomposition; its behaviour matches the remembered handlers.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.devices_title)) },
        onClick = {
            showMenu.value = false
            onNavigateToDevices()
        },
        leadingIcon = { Icon(Icons.Default.DevicesOther, contentDescription = null) }
    )
    val onCoinsClick = remember(onNavigateToCoins) {
        {
            showMenu.value = false
            onNavigateToCoins()
        }
    }
    DropdownMenuItem(
        text = { Text(stringResource(R.string.coins_title)) },
        onClick = onCoinsClick,
        leadingIcon = { Icon(Icons.Default.Toll, contentDescription = null) }
    )
    // Remembered with no keys, so the lambda is made once per composition and writes through the
    // MutableState objects it captured then.
    val onGameSelectionClick = remember {
        {
            showMenu.value = false
            showGameSelectionDialog.value = true
        }
    }
    DropdownMenuItem(
        text = { Text(stringResource(R.string.game_select_title)) },
        onClick = onGameSelectionClick,
        leadingIcon = { Icon(Icons.Default.Games, contentDescription = null) }
    )
    val onPayForCreatorClick = remember(onNavigateToPayForCreator) {
        {
            showMenu.value = false
            onNavigateToPayForCreator()
        }
    }
    DropdownMenuItem(
        text = { Text(stringResource(R.string.pay_for_creator_title)) },
        onClick = onPayForCreatorClick,
        leadingIcon = { Icon(Icons.Default.Payments, contentDescription = null) }
    )
    val onBlockedUsersClick = remember(onNavigateToBlockedUsers) {
        {
            showMenu.value = false
            onNavigateToBlockedUsers()
        }
    }
    DropdownMenuItem(
        text = { Text(stringResource(R.string.blocked_users_title)) },
        onClick = onBlockedUsersClick,
        leadingIcon = { Icon(Icons.Default.Block, contentDescription = null) }
    )
    val onSupportClick = remember(onNavigateToSupport) {
        {
            showMenu.value = false
            onNavigateToSupport()
        }
    }
    DropdownMenuItem(
        text = { Text(stringResource(R.string.contacts_menu_contact_support)) },
        onClick = onSupportClick,
        leadingIcon = { Icon(Icons.Default.SupportAgent, contentDescription = null) }
    )
    val onInfoClick = remember(onNavigateToSettings) {
        {
            showMenu.value = false
            onNavigateToSettings("info")
        }
    }
    DropdownMenuItem(
        text = { Text(stringResource(R.string.settings_app_info)) },
        onClick = onInfoClick,
        leadingIcon = { Icon(Icons.Default.Info, contentDescription = null) }
    )
    val onFamilyClick = remember(onNavigateToFamily) {
        {
            showMenu.value = false
            onNavigateToFamily()
        }
    }
    DropdownMenuItem(
        text = { Text(stringResource(R.string.family_menu_title)) },
        onClick = onFamilyClick,
        leadingIcon = { Icon(Icons.Default.FamilyRestroom, contentDescription = null) }
    )
    HorizontalDivider()
    // collectAsState subscribes to the userPrefs flow, so a change of the preference recomposes
    // this entry with the new label, icon and handler.
    val p2pInternetEnabled = viewModel.userPrefs.collectAsState().value.p2pInternetEnabled
    // Keyed on the current value so the handler always inverts what is shown: with
    // p2pInternetEnabled true, a click calls setP2pInternetEnabled(false). The menu is left open,
    // so the updated label and icon can be seen.
    val onP2pInternetToggle: () -> Unit = remember(viewModel, p2pInternetEnabled) {
        {
            viewModel.setP2pInternetEnabled(!p2pInternetEnabled)
        }
    }
    DropdownMenuItem(
        text = { P2pInternetLabel(p2pInternetEnabled) },
        onClick = onP2pInternetToggle,
        leadingIcon = { P2pInternetIcon(p2pInternetEnabled) }
    )
    // currentUser is a local val, so after the null check ageVerified is read through a smart
    // cast; a null user shows no entry.
    val showAgeVerificationEntry = currentUser != null && !currentUser.ageVerified
    if (showAgeVerificationEntry) {
        HorizontalDivider()
        val onAgeVerificationClick = remember(onNavigateToAgeVerification) {
            {
                showMenu.value = false
                onNavigateToAgeVerification()
            }
        }
        DropdownMenuItem(
            text = { Text(stringResource(R.string.age_verification_player_item)) },
            onClick = onAgeVerificationClick,
            leadingIcon = { Icon(Icons.Default.Verified, contentDescription = null) }
        )
    }
    // The safe calls yield null for a missing user, and == true turns that into false; either flag
    // is enough, so a moderator who is not an admin still sees the entry.
    val showBackendSettingsEntry = currentUser?.isAdmin == true || currentUser?.isModerator == true
    if (showBackendSettingsEntry) {
        HorizontalDivider()
        val onBackendSettingsClick = remember(onNavigateToSettings) {
            {
                showMenu.value = false
                onNavigateToSettings("backend")
            }
        }
        DropdownMenuItem(
            text = { Text(stringResource(R.string.backend_settings_title)) },
            onClick = onBackendSettingsClick,
            leadingIcon = { Icon(Icons.Default.Storage, contentDescription = null) }
        )
    }
    HorizontalDivider()
    // Deletes nothing itself: it closes the menu and sets showDeleteAccountConfirm, leaving the
    // confirmation and the deletion to the caller.
    val onDeleteAccountClick = remember {
        {
            showMenu.value = false
            showDeleteAccountConfirm.value = true
        }
    }
    // The error colour on both text and icon sets this destructive entry apart from the navigation
    // entries above it.
    DropdownMenuItem(
        text = {
            Text(
                stringResource(R.string.contacts_delete_account_title),
                color = MaterialTheme.colorScheme.error
            )
        },
        onClick = onDeleteAccountClick,
        leadingIcon = { Icon(Icons.Default.DeleteForever, contentDescription = null, tint = MaterialTheme.colorScheme.error) }
    )
}
