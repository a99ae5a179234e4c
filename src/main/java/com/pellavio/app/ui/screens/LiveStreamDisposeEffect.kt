/*
 * Tears down live-stream resources when the composable leaves composition. It detaches the image
 * listener, stops an active stream and has the view model end it, and stops the preview. It then
 * shuts down the silhouette executor and disconnects live chat.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import androidx.lifecycle.viewModelScope
import com.pedro.library.rtmp.RtmpCamera2
import com.pellavio.app.ui.endStream
import kotlinx.coroutines.launch

/** DisposableEffect-Result: räumt Kamera/Executor/Chat auf. */
internal class LiveStreamDisposeEffect(
    private val cameraRef: androidx.compose.runtime.MutableState<RtmpCamera2?>,
    private val silhouetteExecutor: java.util.concurrent.ExecutorService,
    private val viewModel: com.pellavio.app.ui.MainViewModel
) : DisposableEffectResult {
    override fun dispose() {
        cameraRef.value?.apply {
            removeImageListener()
            if (isStreaming) {
                stopStream()
                // This is launched in viewModelScope because dispose is not a suspend function.
                viewModel.viewModelScope.launch { viewModel.endStream { } }
            }
            if (isOnPreview) stopPreview()
        }
        silhouetteExecutor.shutdownNow()
        viewModel.disconnectLiveChat()
    }
}
