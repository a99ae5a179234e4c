/*
 * Maps a list index to a null content type, after reading that index's contact from the list.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.local.ContactEntity

internal class ItemsIndexedContentTypeLambda(
    private val items: List<ContactEntity>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items.get(index)
        return null
    }
}
