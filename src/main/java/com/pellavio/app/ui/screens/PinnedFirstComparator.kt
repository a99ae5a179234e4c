/*
 * Orders messages newest first, using pinnedAt when it is set and timestamp otherwise.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.local.MessageEntity
import kotlin.comparisons.compareValues

private class PinnedFirstComparator : Comparator<MessageEntity> {
    /**
     * The arguments are swapped to get descending order: a pinnedAt of 500 sorts before a
     * timestamp of 300.
     */
    override fun compare(a: MessageEntity, b: MessageEntity): Int = compareValues(
        b.pinnedAt ?: b.timestamp,
        a.pinnedAt ?: a.timestamp
    )
}
