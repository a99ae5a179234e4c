/*
 * Renders the trailing actions of the contact list top bar from state holders and callbacks handed
 * in by its caller, so the class keeps no state of its own. Calling invoke from a composable
 * emits, in order, an optional seasonal decoration strip with a hidden tap trigger, an optional
 * update button, the games button, and the overflow button with its dropdown menu. Every flag it
 * flips, such as showMenu, showGreetingOverlay or showGameSelectionDialog, is a shared
 * MutableState, so the caller and the menu items observe and reset the same value.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.pellavio.app.data.local.UserEntity
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.OnboardingStep
import com.pellavio.app.ui.completeOnboardingStep
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * Top bar trailing actions used by ContactlistScreen.
 */
class ContactlistTopBarActions(
    private val showUpdateIcon: Boolean,
    private val viewModel: MainViewModel,
    private val currentOnboardingStep: State<OnboardingStep>,
    private val eventAnimation: State<String>,
    private val animLastTapMs: MutableLongState,
    private val animTapCount: MutableIntState,
    private val showGreetingOverlay: MutableState<Boolean>,
    private val showGameSelectionDialog: MutableState<Boolean>,
    private val sknChOpenGamesCount: State<Int>,
    private val showMenu: MutableState<Boolean>,
    private val moreVertRect: MutableState<Rect?>,
    private val onNavigateToSettings: (String) -> Unit,
    private val onNavigateToAppSettings: () -> Unit,
    private val onNavigateToDevices: () -> Unit,
    private val onNavigateToCoins: () -> Unit,
    private val onNavigateToPayForCreator: () -> Unit,
    private val onNavigateToBlockedUsers: () -> Unit,
    private val onNavigateToSupport: () -> Unit,
    private val onNavigateToFamily: () -> Unit,
    private val onNavigateToAgeVerification: () -> Unit,
    private val currentUser: State<UserEntity?>,
    private val accountMenuItemRect: MutableState<Rect?>,
    private val showDeleteAccountConfirm: MutableState<Boolean>
) {
    /**
     * Emits its elements without a wrapping container, so they are laid out by whatever scope the
     * caller invokes it in; reading the State values here makes Compose recompose it when any of
     * them changes.
     */
    @Composable
    operator fun invoke() {
            // Any value other than "none" shows the strip; an unrecognised value such as "summer"
            // gets no event-specific decoration but still reaches the mascot below as its
            // eventMode.
            if (eventAnimation.value != "none") {
                // The Box lets the invisible tap layer further down stretch over the whole
                // decoration row.
                Box(contentAlignment = Alignment.TopStart) {
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
                        if (eventAnimation.value == "easter") {
                            EasterEggsDecoration(
                                modifier = Modifier.align(Alignment.Bottom),
                                size = 30.dp
                            )
                        }
                        if (eventAnimation.value == "may") {
                            ContactListMascotAnimation(
                                eventMode = "may",
                                modifier = Modifier.align(Alignment.Bottom),
                                size = 40.dp,
                                showText = false,
                                hatOnly = true
                            )
                        }
                        if (eventAnimation.value == "xmas") {
                            XmasReindeerDecoration(
                                modifier = Modifier.align(Alignment.Bottom),
                                size = 40.dp
                            )
                            SnowflakesDecoration(
                                modifier = Modifier.align(Alignment.Bottom),
                                size = 40.dp
                            )
                        }
                        if (eventAnimation.value == "halloween") {
                            PumpkinHeadsDecoration(
                                modifier = Modifier.align(Alignment.Bottom),
                                size = 40.dp
                            )
                        }
                        // Shown for every active event, after the event-specific pieces; for "may"
                        // this places a second, hat-only mascot before it.
                        ContactListMascotAnimation(
                            eventMode = eventAnimation.value,
                            modifier = Modifier.align(Alignment.Bottom),
                            size = 40.dp,
                            showText = false
                        )
                    }
                    // Remembered so the same interaction source survives recompositions; with
                    // indication null the taps show no ripple.
                    val animInteractionSource = remember { MutableInteractionSource() }
                    // Five taps, each within 2 s of the previous one, open the greeting overlay
                    Box(
                        modifier = Modifier
                            .matchParentSize()
                            .clickable(
                                interactionSource = animInteractionSource,
                                indication = null
                            ) {
                                val nowMs = System.currentTimeMillis()
                                val last = animLastTapMs.longValue
                                // The check is strictly greater, so a gap of exactly 2000 ms still
                                // continues the series; a longer gap restarts counting from zero
                                // before this tap is added.
                                if (nowMs - last > 2000) {
                                    animTapCount.intValue = 0
                                }
                                // Trace: taps at 0, 1500, 3000, 4500 and 6000 ms raise the count
                                // from 1 to 5 and the fifth opens the overlay; if the fourth came
                                // at 5100 ms instead, the count would restart at 1.
                                val tapCount = animTapCount.intValue + 1
                                animTapCount.intValue = tapCount
                                // Stored on every tap, including one that followed a reset, so the
                                // next gap is measured from this tap.
                                animLastTapMs.longValue = nowMs
                                if (animTapCount.intValue >= 5) {
                                    showGreetingOverlay.value = true
                                    // Cleared after triggering so the next quick tap starts a new
                                    // series rather than continuing past five.
                                    animTapCount.intValue = 0
                                }
                            }
                    )
                }
            }
            // Update icon: reopens the update dialog
            if (showUpdateIcon) {
                IconButton(onClick = { viewModel.reshowUpdateDialog() }) {
                    ContactlistUpdateIcon()
                }
            }
            // Game icon: always visible
            IconButton(onClick = {
                showGameSelectionDialog.value = true
            }) {
                // The badge receives the State object rather than its value, so the count is read
                // inside the badge.
                ContactlistGamesBadge(sknChOpenGamesCount = sknChOpenGamesCount)
            }
            // Its bounds in root coordinates are written to moreVertRect after each placement,
            // keeping that shared value in step with where the overflow button sits on screen.
            IconButton(
                onClick = {
                    when (currentOnboardingStep.value) {
                        // During this onboarding step the click also marks the step done; the
                        // launch is not awaited, so the menu opens in the same click either way.
                        OnboardingStep.PRIVACY_THREE_DOTS -> {
                            viewModel.viewModelScope.launch { viewModel.completeOnboardingStep(OnboardingStep.PRIVACY_THREE_DOTS) }
                            showMenu.value = true
                        }
                        else -> showMenu.value = true
                    }
                },
                modifier = Modifier.onGloballyPositioned { coords ->
                    moreVertRect.value = coords.boundsInRoot()
                }
            ) { ContactlistMoreVertIcon() }
            // Open state lives entirely in showMenu: the overflow button sets it, and a dismiss
            // request such as a tap outside the menu clears it.
            DropdownMenu(
                expanded = showMenu.value,
                onDismissRequest = { showMenu.value = false }
            ) {
                // The items get the same showMenu, showGameSelectionDialog and
                // showDeleteAccountConfirm holders plus the navigation callbacks unchanged, so
                // whatever they write is seen by this class and its caller.
                ContactlistMenuItems(
                    currentOnboardingStep = currentOnboardingStep,
                    viewModel = viewModel,
                    onNavigateToSettings = onNavigateToSettings,
                    onNavigateToAppSettings = onNavigateToAppSettings,
                    onNavigateToDevices = onNavigateToDevices,
                    onNavigateToCoins = onNavigateToCoins,
                    onNavigateToPayForCreator = onNavigateToPayForCreator,
                    onNavigateToBlockedUsers = onNavigateToBlockedUsers,
                    onNavigateToSupport = onNavigateToSupport,
                    onNavigateToFamily = onNavigateToFamily,
                    onNavigateToAgeVerification = onNavigateToAgeVerification,
                    currentUser = currentUser,
                    accountMenuItemRect = accountMenuItemRect,
                    showMenu = showMenu,
                    showGameSelectionDialog = showGameSelectionDialog,
                    showDeleteAccountConfirm = showDeleteAccountConfirm
                )
            }
    }
}
