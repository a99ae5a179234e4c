/*
 * Index-based content-type adapter; the index must be a valid position in items.
 */
package com.pellavio.app.ui.screens

/**
 * 按下标取出 item，再交给 contentType 函数得到该项的类型
 */
private class ItemContentTypeLookup2(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
