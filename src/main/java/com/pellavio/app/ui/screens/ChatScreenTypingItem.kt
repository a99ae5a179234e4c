/*
 * Renders a chat's typing indicator row, deciding from observed states whether someone is typing
 * and which avatar to show. Reading the State values during composition makes the row update when
 * typing or member data change.
 */
package com.pellavio.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.pellavio.app.data.local.ContactEntity
import com.pellavio.app.data.network.GroupMemberInfo

/** Typing indicator item of the ChatScreen message list. */
internal class ChatScreenTypingItem(
    private val isGroup: Boolean,
    private val chatId: String,
    private val isSelfChat: Boolean,
    private val contact: ContactEntity?,
    private val typingGroupMembers: State<Map<String, Set<String>>>,
    private val partnerIsTyping: State<Boolean>,
    private val groupMembersMap: State<Map<String, List<GroupMemberInfo>>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // In one-to-one chats this stays empty, so only partnerIsTyping can show the row.
        val currentTypingMembers =
            if (isGroup) typingGroupMembers.value[chatId] ?: emptySet() else emptySet()
        // A null contact counts as not a bot. Example: a group with member a typing and
        // partnerIsTyping false still shows the row.
        val showTyping = !isSelfChat &&
            (contact?.isBot != true) && (partnerIsTyping.value || (isGroup && currentTypingMembers.isNotEmpty()))
        val typingProfileImageUrl = if (isGroup) {
            val members = groupMembersMap.value[chatId] ?: emptyList()
            // Picks the first typing member in the group list's order. If no member matches or has
            // an image, the URL is null.
            members.firstOrNull { it.userId in currentTypingMembers }?.profileImageUrl?.let { imageUrl ->
                // Relative image paths are resolved against the server host
                if (imageUrl.startsWith("http")) {
                    imageUrl
                } else {
                    "https://app.example$imageUrl"
                }
            }
        } else {
            null
        }
        Column {
            // Toggling showTyping plays the fade and expand animations instead of removing the row
            // at once.
            AnimatedVisibility(
                visible = showTyping,
                enter = fadeIn() + expandVertically(),
                exit = fadeOut() + shrinkVertically(),
            ) {
                TypingIndicatorContent(typingProfileImageUrl)
            }
        }
    }
}
