/*
 * Wraps a per-item content-type function so it can be called with a list index instead.
 */
package com.pellavio.app.ui.screens

private class ItemContentTypeAdapter2(
                private val contentType: (Any) -> Any?,
                private val items: List<Any>,
            ) : (Int) -> Any? {
                override fun invoke(index: Int): Any? = contentType(items[index])
            }
