/*
 * Content-type lambda that returns null for every item it is given.
 */
package com.pellavio.app.ui.screens

internal object ChatMediaGridNullType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
