package com.pellavio.app.ui.screens

// Liefert für jedes Element keinen Content-Type.
internal object NullContentType : (Any?) -> Any? {
    /**
     * Returning null for every item puts all items in one shared content-type group.
     */
    override fun invoke(item: Any?): Any? = null
}
