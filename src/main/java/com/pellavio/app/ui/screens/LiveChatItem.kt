/*
 * Renders one live chat row as a bubble, marks the current user's own messages, and lets taps pick
 * another user's message for the moderation sheet.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.pellavio.app.data.local.UserEntity
import com.pellavio.app.data.network.LiveChatMessage

@Composable
internal fun LazyItemScope.LiveChatItem(
    index: Int,
    items: List<LiveChatMessage>,
    currentUser: State<UserEntity?>,
    selectedMessage: MutableState<LiveChatMessage?>,
    showModSheet: MutableState<Boolean>
) {
    val msg = items[index]
    // With no signed-in user, only a message whose userId is also null counts as the user's own.
    val isMe = msg.userId == currentUser.value?.userId
    // Keyed on the State holder rather than its value, so the click reads the current user id when
    // it fires.
    val clickHandler = remember(msg, currentUser) {
        {
            // Only other users' non-system messages open the moderation sheet
            if (msg.userId != currentUser.value?.userId && !msg.isSystem()) {
                selectedMessage.value = msg
                showModSheet.value = true
            }
        }
    }
    LiveChatBubble(msg, isMe, clickHandler)
}
