/*
 * Public Function1<Any, Any?> object; invoke ignores p0 and returns null.
 */
package com.pellavio.app.ui.screens

object NullItemKey8 : Function1<Any, Any?> {
    override fun invoke(p0: Any): Any? {
        return null
    }
}
