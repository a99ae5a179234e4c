package com.pellavio.app.ui.screens

// Default content type: no item declares one.
private object ContactlistNullItemType : (Any?) -> Nothing? {
    /**
     * Returning null gives every item the same content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
