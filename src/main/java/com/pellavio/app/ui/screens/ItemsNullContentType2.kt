package com.pellavio.app.ui.screens

// Default content type for grid items: always null.
private object ItemsNullContentType2 : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item shares one content type.
     */
    override fun invoke(p1: Any?): Any? = null
}
