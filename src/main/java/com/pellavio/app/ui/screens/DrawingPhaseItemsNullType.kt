/*
 * Function that ignores its argument and always returns null.
 */
package com.pellavio.app.ui.screens

internal object DrawingPhaseItemsNullType : Function1<Any?, Nothing?> {
  override fun invoke(p1: Any?): Nothing? = null
}
