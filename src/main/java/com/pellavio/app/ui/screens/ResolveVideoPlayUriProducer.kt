/*
 * Producer for produceState that sets the state to the play URI the view model resolves for the
 * video URL and chat, or to null when there is no view model.
 */
package com.pellavio.app.ui.screens

import android.net.Uri
import androidx.compose.runtime.ProduceStateScope
import com.pellavio.app.ui.MainViewModel

internal class ResolveVideoPlayUriProducer(
    private val viewModel: MainViewModel?,
    private val videoUrl: String,
    private val playChatId: String,
) : suspend (ProduceStateScope<Uri?>) -> Unit {
    override suspend fun invoke(it: ProduceStateScope<Uri?>) {
        it.value = viewModel?.resolveVideoPlayUri(videoUrl, playChatId)
    }
}
