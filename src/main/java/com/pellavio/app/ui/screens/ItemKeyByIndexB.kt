package com.pellavio.app.ui.screens


/** Maps a lazy list index to the key of the item at that position. */
class ItemKeyByIndexB(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {

    /**
     * An index outside items throws; keys must stay unique among items.
     */
    override fun invoke(index: Int): Any {
        return this@ItemKeyByIndexB.key.invoke(this@ItemKeyByIndexB.items[index])
    }
}
