/*
 * Refreshes the JOD leaderboard each time a Unit is emitted: emit fetches it from the view model
 * and, on a successful response, writes the current-month and previous-month lists.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pellavio.app.data.network.JodLeaderboardEntry
import com.pellavio.app.ui.MainViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class JodLeaderboardCollector(
    private val viewModel: MainViewModel,
    private val jodCurrentMonth: MutableState<List<JodLeaderboardEntry>>,
    private val jodPrevMonth: MutableState<List<JodLeaderboardEntry>>
) : FlowCollector<Unit> {

    override suspend fun emit(value: Unit) {
        // If the request throws, emit returns at once and both states keep their earlier lists.
        val response = try {
            viewModel.getJodLeaderboard()
        } catch (_: Exception) {
            return
        }
        try {
            if (response.isSuccessful) {
                // A null body, or a missing month in it, sets that list to empty.
                jodCurrentMonth.value = response.body()?.currentMonth ?: emptyList()
                jodPrevMonth.value = response.body()?.prevMonth ?: emptyList()
            }
        } catch (_: Exception) {
        }
    }
}
