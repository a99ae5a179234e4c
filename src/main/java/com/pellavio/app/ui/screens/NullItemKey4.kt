/*
 * invoke takes only a non-null Any and returns null, typed Nothing?.
 */
package com.pellavio.app.ui.screens

private object NullItemKey4 : (Any) -> Any? {
    override fun invoke(item: Any) = null
}
