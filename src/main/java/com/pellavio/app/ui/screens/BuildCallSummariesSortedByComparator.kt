/*
 * Sorts MessageEntity items chronologically through an unchecked generic comparator.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.local.MessageEntity
import kotlin.comparisons.compareValues

// Orders messages by ascending timestamp.
class BuildCallSummariesSortedByComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Any element that is not a MessageEntity throws ClassCastException.
        return compareValues((a as MessageEntity).timestamp, (b as MessageEntity).timestamp)
    }
}
