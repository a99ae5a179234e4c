package com.pellavio.app.ui.screens

/** Maps an item index to the content type of the item at that index. */
class SparkAddEditorScreenItemsContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * The index must lie within items; contentType receives the item itself.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
