/*
 * Yields null as the content type for any item it is given.
 */
package com.pellavio.app.ui.screens

private class NextItemsNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
