/*
 * Turns a per-item contentType function into the index-based form a lazy list asks for.
 */
package com.pellavio.app.ui.screens

class VipShareSheetContentType(

    private val contentType: Function1<Any?, Any?>,

    private val items: List<Any?>

) : Function1<Int, Any?> {

        override fun invoke(p1: Int): Any? = contentType(items[p1])

}
