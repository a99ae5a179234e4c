/*
 * Maps a list index to the key that key computes for that item.
 */
package com.pellavio.app.ui.screens

class VipShareSheetKey(

    private val key: Function1<Any, Any>,

    private val items: List<Any>

) : Function1<Int, Any> {

        override fun invoke(p1: Int): Any = key(items[p1])

}
