/*
 * Orders nearby messages ascending by createdAt, comparing them with compareValues.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.NearbyMessage

class NearbyMessageCreatedAtComparator<T> : Comparator<NearbyMessage> {
    override fun compare(a: NearbyMessage, b: NearbyMessage): Int = compareValues(a.createdAt, b.createdAt)
}
