/*
 * Turns a per-contact content-type function into an index lookup; an out-of-range index throws.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.local.ContactEntity

private class ContactContentTypeAt(
    private val contentType: (ContactEntity) -> Any?,
    private val items: List<ContactEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
