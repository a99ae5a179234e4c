/*
 * Singleton function object that returns null for any item, ignoring its argument.
 */
package com.pellavio.app.ui.screens

import kotlin.jvm.functions.Function1

object ContactAllMediaNullKey : Function1<Any?, Nothing?> {
    override operator fun invoke(item: Any?): Nothing? = null
}
