package com.pellavio.app.ui.screens

/** Maps a lazy list index to the key of the item at that index. */
class ItemKeyLambda4(
    internal val key: (Any?) -> Any?,
    internal val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        // An index outside items throws IndexOutOfBoundsException before key is called.
        return key(items[index])
    }
}
