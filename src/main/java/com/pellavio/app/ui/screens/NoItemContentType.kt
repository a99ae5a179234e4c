/*
 * Content-type function that maps every item to null, so all items share one type.
 */
package com.pellavio.app.ui.screens

internal object NoItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
