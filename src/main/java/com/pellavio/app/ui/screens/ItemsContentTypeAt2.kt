/*
 * Maps an index to contentType(items[index]). It is declared through
 * kotlin.jvm.functions.Function1 rather than arrow types.
 */
package com.pellavio.app.ui.screens

class ItemsContentTypeAt2(
	private val contentType: kotlin.jvm.functions.Function1<Any?, Any?>,
	private val items: List<Any?>
) : kotlin.jvm.functions.Function1<Int, Any?> {
	override fun invoke(index: Int): Any? {
		return contentType(items[index])
	}
}
