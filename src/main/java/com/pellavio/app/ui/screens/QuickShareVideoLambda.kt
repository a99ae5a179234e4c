/*
 * Suspend lambda that passes the video URL, the "video" label and the stored Context to
 * quickShareMediaFile; the scope argument goes unused.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import kotlinx.coroutines.CoroutineScope

// ===== Quick share =====
internal class QuickShareVideoLambda(
    private val playerCtx: Context,
    private val videoUrl: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(it: CoroutineScope) {
        quickShareMediaFile(videoUrl, "video", playerCtx)
    }
}
