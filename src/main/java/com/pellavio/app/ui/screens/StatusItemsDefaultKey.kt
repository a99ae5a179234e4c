/*
 * Item-to-key function that returns null for every argument.
 */
package com.pellavio.app.ui.screens

private object StatusItemsDefaultKey : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? = null
}
