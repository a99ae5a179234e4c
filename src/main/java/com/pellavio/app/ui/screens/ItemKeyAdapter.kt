package com.pellavio.app.ui.screens

// Maps an index of LazyListScope.items() in AddContactDialog() to the key of its item.
class ItemKeyAdapter(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // index must be within the bounds of items, or items.get throws IndexOutOfBoundsException.
        return key.invoke(items.get(index))
    }
}
