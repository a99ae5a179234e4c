package com.pellavio.app.ui.screens

/**
 * 按下标取出 item，再交给 key 函数得到该项的 key
 */
private class ItemKeyLookup2(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * The key function must not return null, and an index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
