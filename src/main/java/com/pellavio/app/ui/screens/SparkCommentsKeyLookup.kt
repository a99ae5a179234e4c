package com.pellavio.app.ui.screens

// Maps a list index to the key of the item at that index
class SparkCommentsKeyLookup(private val key: (Any) -> Any, private val items: List<Any>) :
    Function1<Int, Any> {
    /**
     * Throws IndexOutOfBoundsException outside items; key runs on each call.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
