package com.pellavio.app.ui

import kotlinx.coroutines.CoroutineScope

internal class CreateVipThreadWithContentOnDoneFailure(
    private val onDone: (Boolean) -> Unit,
) {
    /**
     * Always reports false.
     */
    suspend fun invokeSuspend(scope: CoroutineScope) {
        onDone(false)
    }
}
