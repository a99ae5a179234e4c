package com.pellavio.app.ui.screens

import com.pellavio.app.ui.MainViewModel

/**
 * Asks [viewModel] to load the poll with [pollId].
 */
fun loadPollMessage(viewModel: MainViewModel, pollId: String) {
    // Passes pollId through unchanged, without checking for a blank id.
    viewModel.loadPoll(pollId)
}
