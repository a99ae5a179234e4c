/*
 * Renders one row of the nearby chat list. It reads the message at the given index and passes it
 * to NearbyMessageBubble along with whether the current user sent it, the font scale, and two
 * callbacks: one writes the shared fullscreen image state, the other asks the view model to share
 * the message.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pellavio.app.data.network.NearbyMessage
import com.pellavio.app.ui.MainViewModel

class NearbyMatchChatItemContent(
    private val items: List<NearbyMessage>,
    private val myId: String,
    private val viewModel: MainViewModel,
    private val fontSizeMultiplier: Float,
    private val fullscreenImageUrlState: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val msg = items[index]
        NearbyMessageBubble(
            msg = msg,
            isMe = msg.senderId == myId,
            // Remembered once; opens the tapped image in fullscreen
            onImageClick = remember {
                { url: String? -> fullscreenImageUrlState.value = url }
            },
            onAction = remember(viewModel, msg) {
                { viewModel.shareNearbyMessage(msg) }
            },
            fontSize = fontSizeMultiplier
        )
    }
}
