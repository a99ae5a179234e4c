/*
 * Wraps a per-item key function so keys can be requested by list index.
 */
package com.pellavio.app.ui.screens

private class ItemKeyAdapter2(
                private val key: (Any) -> Any,
                private val items: List<Any>,
            ) : (Int) -> Any {
                override fun invoke(index: Int): Any = key(items[index])
            }
