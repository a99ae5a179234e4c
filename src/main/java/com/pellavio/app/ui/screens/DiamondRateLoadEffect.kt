/*
 * Effect body that ignores its coroutine scope and calls onLoad once for each invocation.
 */
package com.pellavio.app.ui.screens

import kotlinx.coroutines.CoroutineScope

// ─── Diamond conversion rate
internal class DiamondRateLoadEffect(
    private val onLoad: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        onLoad()
    }
}
