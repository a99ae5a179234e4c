/*
 * Ranks contacts and groups for a share list by where their id sits in the most-contacted list,
 * which is read from Compose State on each comparison so a sort uses its current value.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.State

import com.pellavio.app.data.local.ContactEntity
import com.pellavio.app.data.local.GroupEntity

// Orders share targets by their position in the most-contacted list; targets not in it go last.
private class MostContactedComparator(
    private val mostContactedIds: State<List<String>>
) : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        // indexOf gives -1 for an absent id, which takeIf turns into Int.MAX_VALUE; with ids [u1,
        // g7], u1 ranks 0, g7 ranks 1 and u9 ranks MAX_VALUE.
        val indexA = when (a) {
            is ContactEntity -> mostContactedIds.value.indexOf(a.userId).takeIf { it >= 0 } ?: Int.MAX_VALUE
            is GroupEntity -> mostContactedIds.value.indexOf(a.groupId).takeIf { it >= 0 } ?: Int.MAX_VALUE
            else -> Int.MAX_VALUE
        }
        val indexB = when (b) {
            is ContactEntity -> mostContactedIds.value.indexOf(b.userId).takeIf { it >= 0 } ?: Int.MAX_VALUE
            is GroupEntity -> mostContactedIds.value.indexOf(b.groupId).takeIf { it >= 0 } ?: Int.MAX_VALUE
            else -> Int.MAX_VALUE
        }
        // Two unranked targets compare as 0, so their relative order is left to the sort.
        return compareValues(indexA, indexB)
    }
}
