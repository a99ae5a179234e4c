package com.pellavio.app.ui.screens

// Default content type for the font list items: none
object VideoStatusTabItemsDefault : (Any?) -> Nothing? {
    /**
     * Gives every item the same null content type, so no item types are told apart.
     */
    override fun invoke(item: Any?): Nothing? = null
}
