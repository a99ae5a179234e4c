/*
 * Function that ignores its argument and always returns null.
 */
package com.pellavio.app.ui.screens

internal object LobbyPhaseItemsNullType : Function1<Any?, Nothing?> {
  override fun invoke(p1: Any?): Nothing? = null
}
