/*
 * Shows the contact list's floating action buttons: a main button that expands or collapses a
 * column of smaller action buttons above it. All expansion, selection, dialog and layout-rect
 * state is hoisted and passed in as State/MutableState, so this composable reads the caller's
 * values and writes changes straight back into them. The whole column slides up while a contact is
 * selected for deletion or long-pressed. Tapping the main button toggles expansion and, during the
 * matching onboarding step, also completes that step through the view model. The main button's
 * on-screen bounds are written back to the caller after every layout pass.
 */
package com.pellavio.app.ui.screens

import android.graphics.Bitmap
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import com.pellavio.app.data.local.ContactEntity
import com.pellavio.app.data.local.UserEntity
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.OnboardingStep
import com.pellavio.app.ui.completeOnboardingStep
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

@Composable fun  ContactlistFabColumn(
    viewModel: MainViewModel,
    // ── Onboarding ─────────────────────────────────────────────────────────
    currentOnboardingStepState: State<OnboardingStep>,
    selectedDeleteIdState: MutableState<String?>,
    longPressContactState: MutableState<ContactEntity?>,
    fabExpandedState: MutableState<Boolean>,
    letheIdQrBitmap: Bitmap?,
    inviteQrBitmap: Bitmap?,
    qrModeIsLetheIdState: MutableState<Boolean>,
    currentUserState: State<UserEntity?>,
    inviteLinkUrlState: State<String?>,
    showCreateGroupDialogState: MutableState<Boolean>,
    // Bounding rect of the "Add Contact" sub-FAB
    addContactMiniFabRectState: MutableState<Rect?>,
    showAddContactDialogState: MutableState<Boolean>,
    qrScanLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    // Bounding rect of the main FAB
    fabRectState: MutableState<Rect?>,
    // ── Callbacks ──────────────────────────────────────────────────────────
    onNavigateToContactImport: (() -> Unit)?,
) {
  // Delegated reads recompose this function whenever the caller's state changes; fabExpanded and
  // fabRect are var so assignments below write into the caller's MutableState objects.
  val selectedDeleteId by selectedDeleteIdState
  val longPressContact by longPressContactState
  val currentOnboardingStep by currentOnboardingStepState
  var fabExpanded by fabExpandedState
  var fabRect by fabRectState
  // Shift the FABs up while a contact is selected for deletion or long-pressed
  val fabOffset by animateDpAsState(
    if (selectedDeleteId == null && longPressContact == null) 0.dp else (-120).dp,
    label = "fabOffset"
  )
  // The offset applies to the outer column, so the main FAB and the mini-FABs move together by the
  // animated amount (0 dp or -120 dp) rather than separately.
  Column ( 
    modifier = Modifier
        .offset(y = fabOffset),
    verticalArrangement = Arrangement.spacedBy(12.dp),
    horizontalAlignment = Alignment.End
  ) {
  // Mini-FABs revealed when expanded
  AnimatedVisibility(
    visible = fabExpanded,
    enter = fadeIn() + slideInVertically { it },
    exit = fadeOut() + slideOutVertically { it }
  ) {
    // The inner column's 10 dp spacing separates only the mini-FABs; the outer 12 dp spacing sits
    // between this group and the main FAB.
    Column(
      horizontalAlignment = Alignment.End,
      verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
      // Receives the shared expansion, QR-mode, dialog and rect states so its buttons can update
      // the same state this column reads.
      ContactlistFabMiniActions(letheIdQrBitmap, inviteQrBitmap, qrModeIsLetheIdState, currentUserState, inviteLinkUrlState, fabExpandedState, showCreateGroupDialogState, addContactMiniFabRectState, showAddContactDialogState, onNavigateToContactImport)
      // QR Scan (direct camera)
      SmallFloatingActionButton(
        onClick = { fabExpanded = !fabExpanded; qrScanLauncher.launch(ScanOptions().setPrompt("QR-Code scannen").setBeepEnabled(false).setOrientationLocked(false)) },
        containerColor = MaterialTheme.colorScheme.primary
      ) {
        // The scan button flips fabExpanded, which collapses the menu when tapped while expanded,
        // then opens the scanner with beeping off and rotation allowed; the scan result goes to
        // the caller's launcher callback.
        Icon(Icons.Default.QrCodeScanner, "QR Scan")
      }
    }
  }
  // Main FAB toggles the mini-FABs and completes the matching onboarding step
  FloatingActionButton(
    onClick = {
      if (currentOnboardingStep == OnboardingStep.ADD_CONTACT_FAB) {
        // The step completion runs in viewModelScope rather than a composition scope, so it keeps
        // running even if this FAB leaves composition; the expansion toggle below still runs right
        // away whether or not this branch is taken.
        viewModel.viewModelScope.launch { viewModel.completeOnboardingStep(OnboardingStep.ADD_CONTACT_FAB) }
      }
      fabExpanded = !fabExpanded
    },
    modifier = Modifier.onGloballyPositioned { fabRect = it.boundsInRoot() },
    containerColor = MaterialTheme.colorScheme.primary
  ) {
    // The icon follows fabExpanded, showing Close while the menu is open and Add while it is
    // closed; it has no content description.
    Icon(if (fabExpanded) Icons.Default.Close else Icons.Default.Add, contentDescription = null)
  }
}
}
