/*
 * Turns a per-item content-type function into the index-based form by looking up items[index].
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.NearbyLikeIncoming

internal class NearbyMatchesItemContentType(
    private val contentType: (NearbyLikeIncoming) -> Any?,
    private val items: List<NearbyLikeIncoming>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
