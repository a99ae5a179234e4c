/*
 * Content-type function that ignores its item and always returns null.
 */
package com.pellavio.app.ui.screens

object EmojiItemNoContentType5 : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
