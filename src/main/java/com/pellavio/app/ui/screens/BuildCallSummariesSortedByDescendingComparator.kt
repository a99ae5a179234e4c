/*
 * Sorts CallSummary items newest first through an unchecked generic comparator.
 */
package com.pellavio.app.ui.screens

import kotlin.comparisons.compareValues

// Orders call summaries by descending timestamp.
class BuildCallSummariesSortedByDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Passing b before a reverses the natural order.
        return compareValues((b as CallSummary).timestamp, (a as CallSummary).timestamp)
    }
}
