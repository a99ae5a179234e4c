/*
 * Adapts a two-argument key function to index-only lookup by fetching items[index] first.
 */
package com.pellavio.app.ui.screens

internal class SparkSoundItemKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any =
        key(
            index,
            items[index]
        )
}
