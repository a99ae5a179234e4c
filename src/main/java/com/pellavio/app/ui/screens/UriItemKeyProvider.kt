package com.pellavio.app.ui.screens

/** KeyProvider for uri item List. */
private class UriItemKeyProvider(private val key: (Any?) -> Any, private val items: List<*>) : (Int) -> Any {
    /**
     * Index must be within items; key must return a non-null value.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
