package com.pellavio.app.ui.screens

/** Maps a lazy list index to the content type of the item at that index. */
class AnyItemContentTypeLambda(
    internal val contentType: (Any?) -> Any?,
    internal val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        // An index outside items throws; contentType receives the item, not the index.
        return contentType(items[index])
    }
}
