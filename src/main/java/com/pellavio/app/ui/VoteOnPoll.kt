/*
 * Casts one vote on a poll by option index and, on success, stores it in the local poll store; the
 * outcome is shown as a German status message on the view model.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.PollVoteRequest
import timber.log.Timber

class VoteOnPoll(
    private val viewModel: MainViewModel,
    private val pollId: String,
    private val optionIndex: Int
) {
    suspend fun execute() {
        try {
            val response = viewModel.apiService.voteOnPoll(pollId, PollVoteRequest(optionIndex))
            if (response.isSuccessful) {
                // The vote is saved locally before the poll is read again, so _currentPoll shows
                // the user's choice.
                viewModel.pollDao.setUserVote(pollId, optionIndex)
                viewModel._currentPoll.value = viewModel.pollDao.getPollById(pollId)
                viewModel._statusMessage.value = "Stimme abgegeben!"
            } else if (response.code() == 409) {
                viewModel._statusMessage.value = "Du hast bereits abgestimmt."
            } else {
                viewModel._statusMessage.value = "Fehler beim Abstimmen."
            }
        } catch (e: Exception) {
            // The exception message is shown to the user and the exception is logged under the
            // Poll tag.
            viewModel._statusMessage.value = "Netzwerkfehler: ${e.message}"
            Timber.tag("Poll").e(e, "voteOnPoll failed")
        }
    }
}
