package com.pellavio.app.ui.screens

/**
 * Lambda wrapper for generating item content types in a lazy list.
 */
class ItemContentTypeFunction2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * The index is looked up in items, so one outside its bounds throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
