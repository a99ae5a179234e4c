package com.pellavio.app.ui.screens

object `ItemsNullContentType` : kotlin.jvm.internal.Lambda<Void?>(1), kotlin.jvm.functions.Function1<Any?, Void?> {
	/**
	 * Returns null for every item, so all items share one content type.
	 */
	override fun invoke(it: Any?): Void? {
		return null
	}
}
