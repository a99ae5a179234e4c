/*
 * Returns null for every item, whatever the item is.
 */
package com.pellavio.app.ui.screens

object NullItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
