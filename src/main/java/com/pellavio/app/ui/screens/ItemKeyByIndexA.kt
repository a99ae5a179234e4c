package com.pellavio.app.ui.screens


/** Maps a lazy list index to the key of the item at that position. */
class ItemKeyByIndexA(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {

    /**
     * An index outside items throws; keys must stay unique among items.
     */
    override fun invoke(index: Int): Any {
        return this@ItemKeyByIndexA.key.invoke(this@ItemKeyByIndexA.items[index])
    }
}
