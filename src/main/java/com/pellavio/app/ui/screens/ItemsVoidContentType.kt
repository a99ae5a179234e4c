/*
 * Singleton function that ignores its argument and always returns null.
 */
package com.pellavio.app.ui.screens

object ItemsVoidContentType : kotlin.jvm.functions.Function1<Any?, Void?> {
	override fun invoke(it: Any?): Void? {
		return null
	}
}
