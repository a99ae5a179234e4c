/*
 * Reports a failed local file conversion by invoking the completion callback with false.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.CoroutineScope

internal class CreateVipThreadMessageWithMediaFileOnDoneFailure(
    private val onDone: (Boolean) -> Unit,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        onDone(false)
    }
}
