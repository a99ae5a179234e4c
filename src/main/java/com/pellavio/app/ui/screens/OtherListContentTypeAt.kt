/*
 * Index-based content-type lookup over an untyped list; out-of-range indexes throw.
 */
package com.pellavio.app.ui.screens

private class OtherListContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
