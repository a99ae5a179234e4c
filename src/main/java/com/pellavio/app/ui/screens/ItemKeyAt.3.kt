package com.pellavio.app.ui.screens

import kotlin.jvm.internal.Lambda

/**
 * Turns a per-item key into an index-based key over items.
 */
class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : Lambda<Any>(1), (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items.get(index))
    }
}
