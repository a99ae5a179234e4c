/*
 * Index-to-key adapter whose key is non-null even for null elements.
 */
package com.pellavio.app.ui.screens

class ItemKeyLambda7(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
