package com.pellavio.app.ui.screens

/**
 * Lambda wrapper for generating item keys in a lazy list.
 */
class ItemKeyFunction2(
    private val key: (Any?) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * The index must lie within items, or IndexOutOfBoundsException is thrown.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
