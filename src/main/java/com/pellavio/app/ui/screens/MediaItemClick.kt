/*
 * Click handler object that writes both the clicked message and its gallery entry's URL into two
 * states the caller holds.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState

import com.pellavio.app.data.local.MessageEntity

/** Replaces `{ mediaActionMessage = msg; mediaActionUrl = entry.url }`. */
class MediaItemClick(
    private val msg: MessageEntity,
    private val entry: GalleryEntry,
    private val mediaActionMessage: MutableState<MessageEntity?>,
    private val mediaActionUrl: MutableState<String?>,
) : () -> Unit {
    /**
     * entry.url is read on each click, not when the handler is built.
     */
    override fun invoke() { mediaActionMessage.value = msg; mediaActionUrl.value = entry.url }
}
