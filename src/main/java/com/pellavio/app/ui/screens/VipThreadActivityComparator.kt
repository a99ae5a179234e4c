/*
 * Sorts VipThreadResponse items in descending string order of lastReplyAt, then createdAt, because
 * b is passed first.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.VipThreadResponse

class VipThreadActivityComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Any item whose runtime type is not VipThreadResponse makes the cast throw
        // ClassCastException.
        return compareValues(
                (b as VipThreadResponse).lastReplyAt ?: b.createdAt ?: "",
                (a as VipThreadResponse).lastReplyAt ?: a.createdAt ?: ""
        )
    }
}
