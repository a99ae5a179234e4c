package com.pellavio.app.ui.screens

/** Maps an item index to its contentType for [LazyListScope.items]. */
internal class ItemsContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Throws if index is outside items; contentType receives the item.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
