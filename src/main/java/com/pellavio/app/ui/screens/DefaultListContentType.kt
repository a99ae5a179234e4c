package com.pellavio.app.ui.screens

// Default content type for list items: none.
object DefaultListContentType : (Any?) -> Any? {
    /**
     * Returns null for any item, so no item gets a distinct value.
     */
    override fun invoke(item: Any?): Nothing? = null
}
