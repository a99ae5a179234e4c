/*
 * Fetches items[index] and returns key applied to it.
 */
package com.pellavio.app.ui.screens

internal class KeyAtIndexBlock2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
        override fun invoke(index: Int): Any = key(items[index])
    }
