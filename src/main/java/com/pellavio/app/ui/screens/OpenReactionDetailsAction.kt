/*
 * Opens reaction details for one message by storing its local id, replacing any earlier one.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState

import com.pellavio.app.data.local.MessageEntity

internal class OpenReactionDetailsAction(
    private val msg: MessageEntity,
    private val reactionDetailsLocalId: MutableState<Long?>
) : () -> Unit {
    override fun invoke() {
        reactionDetailsLocalId.value = msg.localId
    }
}
