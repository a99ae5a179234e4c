package com.pellavio.app.ui.screens

/**
 * Gives every item a null key, whatever the item is.
 */
internal object NoItemKey2 : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
