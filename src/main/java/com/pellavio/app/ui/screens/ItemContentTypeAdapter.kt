package com.pellavio.app.ui.screens

// Maps an index of LazyListScope.items() in AddContactDialog() to the content type of its item.
class ItemContentTypeAdapter(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // contentType receives the item itself, looked up by index, not the index.
        return contentType.invoke(items.get(index))
    }
}
