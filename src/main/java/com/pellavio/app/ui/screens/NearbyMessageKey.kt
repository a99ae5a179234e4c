/*
 * Turns a per-match key function into a lookup by index, reading each match from the backing list.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.NearbyMatch

class NearbyMessageKey(private val keySource: (NearbyMatch) -> Any, private val backingList: List<NearbyMatch>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = keySource(backingList[index])
}
