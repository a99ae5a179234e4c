/*
 * Returns key(items[index]) for a list index; the key and the result may both be null.
 */
package com.pellavio.app.ui.screens

class ItemsKeyAt2(
	private val key: kotlin.jvm.functions.Function1<Any?, Any?>,
	private val items: List<Any?>
) : kotlin.jvm.functions.Function1<Int, Any?> {
	override fun invoke(index: Int): Any? {
		return key(items[index])
	}
}
