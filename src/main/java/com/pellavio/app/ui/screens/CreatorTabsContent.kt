/*
 * Emits the two tabs of the creator application screen, the form at index 0 and the status at
 * index 1, both reading and writing the selectedTab state that the caller passes in.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.loadMyCreatorApplications

@Composable
internal fun CreatorTabsContent(
    viewModel: MainViewModel,
    selectedTab: MutableIntState,
) {
    // Selecting the form tab only changes the index and loads nothing.
    Tab(
        selected = selectedTab.value == 0,
        onClick = { selectedTab.value = 0 },
        text = { Text(stringResource(R.string.creator_bewerbung_tab_form)) },
    )
    // Switching to the status tab reloads the user's applications
    Tab(
        selected = selectedTab.value == 1,
        onClick = {
            selectedTab.value = 1
            viewModel.loadMyCreatorApplications()
        },
        text = { Text(stringResource(R.string.creator_bewerbung_tab_status)) },
    )
}
