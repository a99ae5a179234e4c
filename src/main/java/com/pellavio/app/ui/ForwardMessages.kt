package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import com.pellavio.app.data.local.MessageEntity
import kotlinx.coroutines.launch

/**
 * Forwards [messages] (oldest first) into the chat [targetId]: text goes out as a new message of
 * this user, anything else as a message with the same content and media URL, so nothing is
 * uploaded again.
 */
fun MainViewModel.forwardMessages(messages: List<MessageEntity>, targetId: String, targetIsGroup: Boolean) {
    viewModelScope.launch {
        for (m in messages.sortedBy { it.timestamp }) {
            val content = m.content.orEmpty()
            when {
                m.mediaType == "text" && content.isNotBlank() ->
                    if (targetIsGroup) sendGroupMessage(targetId, content) else sendMessage(targetId, content)
                // The own notes keep only text; their media come from the upload paths.
                m.mediaType != "text" && m.mediaType != "system" && targetId != "self_notes" ->
                    sendStructuredMessage(targetId, content, m.mediaType, m.mediaUrl, targetIsGroup)
            }
        }
    }
}
