/*
 * Implements Function1 directly, so an instance fits wherever an (Int) -> Any? is expected.
 */
package com.pellavio.app.ui.screens

import kotlin.jvm.functions.Function1

class ItemContentTypeLambda5(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
