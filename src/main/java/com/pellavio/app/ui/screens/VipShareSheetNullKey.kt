/*
 * Key function that ignores its argument and always returns null.
 */
package com.pellavio.app.ui.screens

object VipShareSheetNullKey : Function1<Any?, Void?> {

        override fun invoke(p1: Any?): Void? = null

}
