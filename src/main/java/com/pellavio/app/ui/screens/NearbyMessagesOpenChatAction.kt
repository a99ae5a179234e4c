/*
 * Click action that opens a chat by passing the match's id to onOpenChat.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.NearbyMatch

internal class NearbyMessagesOpenChatAction(
    private val onOpenChat: (String) -> Unit,
    private val match: NearbyMatch,
) : () -> Unit {
    override fun invoke() {
        onOpenChat(match.id)
    }
}
