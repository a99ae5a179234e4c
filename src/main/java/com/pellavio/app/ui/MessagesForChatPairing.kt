package com.pellavio.app.ui

import kotlin.Pair

// Combines an Int and a Long into a Pair for the messages-for-chat flow.
internal object MessagesForChatPairing {
    /**
     * The pair keeps fileId first and offset second.
     */
    operator fun invoke(fileId: Int, offset: Long): Pair<Int, Long> = Pair(fileId, offset)
}
