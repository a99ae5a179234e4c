/*
 * Orders categories by threadCount, highest first, because it passes the second argument to
 * compareValues before the first.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.VipCategoryResponse

class ThreadCountDescendingComparator<T> : Comparator<VipCategoryResponse> {
    override fun compare(
        o1: VipCategoryResponse,
        o2: VipCategoryResponse
    ): Int = compareValues(o2.threadCount, o1.threadCount) // ✅ höchste zuerst
}
