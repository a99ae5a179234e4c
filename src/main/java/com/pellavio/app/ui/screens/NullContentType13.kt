/*
 * Gives null as the content type for any item passed in.
 */
package com.pellavio.app.ui.screens

internal object NullContentType13 : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
