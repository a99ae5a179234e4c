/*
 * Suspend lambda that records a group media view for the stored chat and message through the view
 * model, and does nothing when the message id is null.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.recordGroupMediaView
import kotlinx.coroutines.CoroutineScope

// ===== Media play tracker =====
internal class RecordMediaViewLambda(
    private val msgId: String?,
    private val viewModel: MainViewModel?,
    private val chatId: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(it: CoroutineScope) {
        if (msgId != null) viewModel!!.recordGroupMediaView(chatId, msgId)
    }
}
