/*
 * Renders the account-switching screen from four view model state flows and turns its callbacks
 * into view model calls. A change in any collected flow recomposes the screen. The shown list
 * leaves out the signed-in user. Toggles and adding an account run in viewModelScope, so they
 * outlive this composition.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.lifecycle.viewModelScope
import com.pellavio.app.ui.loadKeyBackupInfo
import com.pellavio.app.ui.logout
import com.pellavio.app.ui.screens.MultiAccountScreen
import com.pellavio.app.ui.setMixedContactListEnabled
import com.pellavio.app.ui.setMonitorAllAccountsEnabled
import kotlinx.coroutines.launch

class MultiAccountRoute(
    private val activity: MainActivity,
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        val currentUser by activity.viewModel.currentUser.collectAsState()
        val savedAccounts by activity.viewModel.savedAccounts.collectAsState()
        val monitorAll by activity.viewModel.monitorAllAccountsEnabled.collectAsState()
        val mixedContacts by activity.viewModel.mixedContactListEnabled.collectAsState()
        // The Unit key never changes, so this runs once per entry into composition; leaving and
        // returning to the route loads again.
        LaunchedEffect(Unit) { activity.viewModel.loadKeyBackupInfo() }

        // With no current user the filter compares against null, so every account with a non-null
        // userId is listed.
        MultiAccountScreen(
            onBack = { navController.popBackStack() },
            accounts = savedAccounts.filter { it.userId != currentUser?.userId },
            onSwitch = { activity.viewModel.switchAccount(it) },
            onRemove = { activity.viewModel.removeSavedAccount(it) },
            // The login opens once this account is signed out; it stays saved for the switch back.
            onAddAccount = {
                activity.viewModel.viewModelScope.launch {
                    activity.viewModel.logout(keepSavedAccount = true)
                    // This runs only after logout returns in the same coroutine; popping up to 0
                    // inclusive clears the whole back stack, so Back cannot reach signed-in
                    // screens.
                    navController.navigate("login") { popUpTo(0) { inclusive = true } }
                }
            },
            monitorAll = monitorAll,
            onMonitorToggle = { activity.viewModel.viewModelScope.launch { activity.viewModel.setMonitorAllAccountsEnabled(it) } },
            mixedContacts = mixedContacts,
            onMixedContactsToggle = { activity.viewModel.viewModelScope.launch { activity.viewModel.setMixedContactListEnabled(it) } }
        )
    }
}
