package com.pellavio.app.ui.screens

// Maps a list index to the content type of the item at that index
class SparkCommentsContentTypeLookup(
    private val contentType: (Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    /**
     * Index must lie within items; contentType runs on each call.
     */
    override fun invoke(index: Int): Any {
        return contentType(items[index])
    }
}
