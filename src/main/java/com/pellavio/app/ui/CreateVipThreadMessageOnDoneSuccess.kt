/*
 * Hands the stored success flag to the completion callback, so the caller decides the outcome.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.CoroutineScope

internal class CreateVipThreadMessageOnDoneSuccess(
    private val onDone: (Boolean) -> Unit,
    private val success: Boolean,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        onDone(success)
    }
}
