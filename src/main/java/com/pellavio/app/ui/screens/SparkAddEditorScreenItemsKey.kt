package com.pellavio.app.ui.screens

/** Maps an item index to the key of the item at that index. */
class SparkAddEditorScreenItemsKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * The index must lie within items; key receives the item, not the index.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
