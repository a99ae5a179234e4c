/*
 * Content-type function returning null for every item, ignoring its argument.
 */
package com.pellavio.app.ui.screens

private class ContactNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
