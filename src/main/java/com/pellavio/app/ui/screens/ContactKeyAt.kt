/*
 * Turns a per-contact key function into an index lookup over a contact list.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.local.ContactEntity

private class ContactKeyAt(
    private val key: (ContactEntity) -> Any,
    private val items: List<ContactEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
