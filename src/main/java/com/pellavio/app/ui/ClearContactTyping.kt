/*
 * After a five-second wait, removes one sender from the set of contacts shown as typing.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.delay

internal class ClearContactTyping(
    private val viewModel: MainViewModel,
    private val senderId: String,
) {
    suspend fun run() {
        delay(5_000)
        viewModel._typingContactIds.value = viewModel._typingContactIds.value - senderId
    }
}
