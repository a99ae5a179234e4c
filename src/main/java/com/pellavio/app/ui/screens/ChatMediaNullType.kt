package com.pellavio.app.ui.screens

/**
 * Content-type lambda that returns null for every item it is given.
 */
internal object ChatMediaNullType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
