/*
 * Click handler object: invoking it passes the summary's chatId to the onNavigateToChat callback.
 */
package com.pellavio.app.ui.screens

internal class CallSummaryOpenChat(
    private val onNavigateToChat: (String) -> Unit,
    private val summary: CallSummary
) : () -> Unit {
    override fun invoke() {
        onNavigateToChat(summary.chatId)
    }
}
