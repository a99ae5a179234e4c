/*
 * Builds the status screen as one lazily composed list from lists and state holders fixed at
 * construction. Calling invoke adds a header, then either a prompt to create a status or the
 * user's own statuses, then a heading and one row per group of other users' statuses. The State
 * holders are passed through without being read, so the sections that receive them read their
 * current values.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.pellavio.app.data.local.ContactEntity
import com.pellavio.app.data.local.StatusEntity
import com.pellavio.app.data.local.UserEntity
import com.pellavio.app.ui.MainViewModel

/** Content of the Status screen: header, the user's own statuses, and the statuses of others grouped by user. */
class StatusScreenBody(
    private val validMyStatuses: List<StatusEntity>,
    private val onNavigateToCreate: () -> Unit,
    private val currentUser: State<UserEntity?>,
    private val viewModel: MainViewModel,
    private val onNavigateToStatus: (String) -> Unit,
    private val groupedStatuses: List<List<StatusEntity>>,
    private val contacts: State<List<ContactEntity>>,
) {

    /**
     * Applies the caller's padding to the list as a whole rather than to each item.
     */
    @Composable
    fun invoke(padding: PaddingValues) {
        LazyColumn(
            modifier = Modifier.padding(padding),
        ) {
            item { StatusScreenHeader() }
            // Exactly one of these two items appears, depending only on whether the own-status
            // list is empty.
            if (validMyStatuses.isEmpty()) {
                item { EmptyStatusPrompt(onNavigateToCreate = onNavigateToCreate) }
            } else {
                item { MyStatusesSection(validMyStatuses, viewModel, onNavigateToStatus, currentUser, ) }
            }
            // With no groups, the heading is left out as well, so no empty section is shown.
            if (groupedStatuses.isNotEmpty()) {
                item { GroupedStatusesHeader() }
                // Each group holds one user's statuses, so the first entry's user id keys the row.
                items(groupedStatuses.size, key = { groupedStatuses[it].first().userId }) { index ->
                    StatusGroupItem(groupedStatuses, index, viewModel, onNavigateToStatus, contacts)
                }
            }
        }
    }
}
