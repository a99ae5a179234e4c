/*
 * Turns a list index into a lazy-list key by passing the index and its contact to key.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.local.ContactEntity

internal class ItemsIndexedKeyLambda(
    private val key: (Int, ContactEntity) -> Any,
    private val items: List<ContactEntity>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(index, items.get(index))
    }
}
