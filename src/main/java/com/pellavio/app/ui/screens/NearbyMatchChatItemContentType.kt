/*
 * Returns null for every item, so all rows share one content type.
 */
package com.pellavio.app.ui.screens

class NearbyMatchChatItemContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
