/*
 * Builds the top app bar for a nearby match chat from helper composables for the title, back
 * button and overflow menu. The menu's open state lives in showMenuExpanded, which the caller
 * owns. The icon sets it to true and dismissal sets it to false. The menu items receive that flag
 * and showLetheInviteConfirm.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import com.pellavio.app.data.network.NearbyMatch
import com.pellavio.app.ui.MainViewModel

/**
 * TopAppBar is marked experimental in Material 3, so this opt-in is needed to compile.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun NearbyMatchTopBarContent(
    onNavigateToNearbyDetail: (String) -> Unit,
    match: NearbyMatch?,
    viewModel: MainViewModel,
    onNavigateBack: () -> Unit,
    showMenuExpanded: MutableState<Boolean>,
    showLetheInviteConfirm: MutableState<Boolean>
) {
    TopAppBar(
        title = { NearbyMatchTopBarTitle(onNavigateToNearbyDetail, match, viewModel) },
        navigationIcon = { NearbyMatchTopBarBackButton(onNavigateBack) },
        actions = {
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(onClick = { showMenuExpanded.value = true }) { NearbyMatchTopBarMenuIcon() }
                // The menu sits in the same TopStart Box as the icon button, so it opens anchored
                // to that button.
                DropdownMenu(
                    expanded = showMenuExpanded.value,
                    onDismissRequest = { showMenuExpanded.value = false }
                ) {
                    NearbyMatchTopBarMenuItems(showMenuExpanded, showLetheInviteConfirm)
                }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.surface
        )
    )
}
