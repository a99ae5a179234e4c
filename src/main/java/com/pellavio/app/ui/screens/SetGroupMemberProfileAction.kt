/*
 * Opens a group member profile by storing the message's sender id in the shared state.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState

import com.pellavio.app.data.local.MessageEntity

internal class SetGroupMemberProfileAction(
    private val msg: MessageEntity,
    private val groupMemberProfileUserId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        groupMemberProfileUserId.value = msg.senderId
    }
}
