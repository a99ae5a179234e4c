/*
 * Emits four tabs that share one selected-index state with the caller, using indices 0 to 3 in the
 * order they appear. A tab shows as selected when the index equals its own. A click writes that
 * index and resets both the error message and the nearby result to null, so text left by the
 * previous tab is cleared. Only the last two tabs carry icons.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

// Tabs of AddContactDialog(); switching a tab clears the error and the nearby result.
class TabsContent(
    private val selectedTab: MutableState<Int>,
    private val errorMessage: MutableState<String?>,
    private val nearbyResult: MutableState<String?>
) {
    /**
     * Emits the Tab items alone, with no container, so it has to be called where tab content is
     * expected.
     */
    @Composable
    operator fun invoke() {
        // Index 0. Clicking a tab that is already selected still clears the error and the nearby
        // result.
        Tab(
            selected = selectedTab.value == 0,
            onClick = {
                selectedTab.value = 0
                errorMessage.value = null
                nearbyResult.value = null
            },
            text = { Text(stringResource(R.string.contact_add_tab_number)) }
        )
        Tab(
            selected = selectedTab.value == 1,
            onClick = {
                selectedTab.value = 1
                errorMessage.value = null
                nearbyResult.value = null
            },
            text = { Text(stringResource(R.string.contact_add_tab_anon)) }
        )
        // Tabs 2 and 3 add an icon with a null contentDescription, because the text beside it
        // already names the tab.
        Tab(
            selected = selectedTab.value == 2,
            onClick = {
                selectedTab.value = 2
                errorMessage.value = null
                nearbyResult.value = null
            },
            text = { Text(stringResource(R.string.contact_add_tab_nearby)) },
            icon = { Icon(Icons.Default.LocationOn, contentDescription = null) }
        )
        Tab(
            selected = selectedTab.value == 3,
            onClick = {
                selectedTab.value = 3
                errorMessage.value = null
                nearbyResult.value = null
            },
            text = { Text(stringResource(R.string.contact_add_tab_bots)) },
            icon = { Icon(Icons.Default.Search, contentDescription = null) }
        )
    }
}
