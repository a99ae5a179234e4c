/*
 * Turns a per-item key function into the index-based form by looking up items[index].
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.NearbyLikeIncoming

internal class NearbyMatchesItemKey(
    private val key: (NearbyLikeIncoming) -> Any,
    private val items: List<NearbyLikeIncoming>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
