/*
 * Flow collector that loads older messages for one chat whenever it receives true.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.loadOlderMessages
import kotlinx.coroutines.flow.FlowCollector

internal class OlderMessagesCollector(
    private val viewModel: MainViewModel,
    private val chatId: String
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // False is ignored, and each true received starts another load.
        if (value) {
            viewModel.loadOlderMessages(chatId)
        }
    }
}
