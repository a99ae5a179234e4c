/*
 * A single shared function object that returns null for any item passed in.
 */
package com.pellavio.app.ui.screens

/** Replaces `{ null }`. */
object GridDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
