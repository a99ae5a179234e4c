/*
 * Adapts a per-match content-type function into a lookup by index over a list whose entries may be
 * null.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.NearbyMatch

class NearbyMessageContentType(
    private val contentTypeSource: (NearbyMatch?) -> Any?,
    private val backingList: List<NearbyMatch?>,
) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentTypeSource(backingList[index])
}
