package com.pellavio.app.ui.screens


/** Maps a lazy list index to the content type of the item at that position. */
class ItemTypeByIndexA(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {

    /**
     * An index outside items throws; a null result from contentType is returned unchanged.
     */
    override fun invoke(index: Int): Any? {
        return this@ItemTypeByIndexA.contentType.invoke(this@ItemTypeByIndexA.items[index])
    }
}
