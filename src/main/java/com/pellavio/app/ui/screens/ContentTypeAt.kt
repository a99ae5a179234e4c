package com.pellavio.app.ui.screens

// Bildet einen Listenindex auf den Content-Type des Elements an dieser Stelle ab.
internal class ContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
