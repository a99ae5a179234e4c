/*
 * Orders messages by timestamp, oldest first; equal timestamps compare as 0.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.local.MessageEntity
import kotlin.comparisons.compareValues

private class TimestampComparator : Comparator<MessageEntity> {
    override fun compare(a: MessageEntity, b: MessageEntity): Int = compareValues(a.timestamp, b.timestamp)
}
