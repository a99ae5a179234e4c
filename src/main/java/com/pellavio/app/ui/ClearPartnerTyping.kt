/*
 * Waits five seconds, then resets the partner's typing flag to false.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.delay

internal class ClearPartnerTyping(
    private val viewModel: MainViewModel,
) {
    suspend fun run() {
        delay(5_000)
        viewModel._partnerIsTyping.value = false
    }
}
