/*
 * Ends a Compose disposable effect by measuring a spark's watch time from a shared start timestamp
 * and sending it to the view model inside a coroutine.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.pellavio.app.data.network.CreatorContentResponse
import com.pellavio.app.ui.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Reports the watch time of a non-live spark when it leaves the screen without being counted yet.
internal class SparksViewCountDisposable(
    private val spark: CreatorContentResponse,
    private val viewStartMs: MutableLongState,
    private val scope: CoroutineScope,
    private val viewCounted: MutableState<Boolean>,
    private val viewModel: MainViewModel
) : DisposableEffectResult {
    override fun dispose() {
        if (!spark.isLive && spark.mediaUrl != null && !viewCounted.value) {
            val watchMs = System.currentTimeMillis() - viewStartMs.longValue
            // The report runs on the given scope, so dispose returns without waiting for it.
            scope.launch {
                try {
                    // Watch time is sent in seconds, for example 4500 ms becomes 4.5f, and any
                    // exception is swallowed.
                    viewModel.recordSparkView(spark.accountId, spark.id, watchMs / 1000f)
                } catch (_: Exception) {
                }
            }
        }
    }
}
