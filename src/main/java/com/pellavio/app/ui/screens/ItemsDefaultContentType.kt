package com.pellavio.app.ui.screens

// Default content type for list items: every item has none.
object ItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Null for every item makes all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
