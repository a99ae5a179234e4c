package com.pellavio.app.ui.screens


/** Default content type of the lazy list items: none. */
object NullItemKeyB : Function1<Any?, Any?> {

    /**
     * Returns null for any item, so all items share one content type.
     */
    override fun invoke(it: Any?): Any? {
        return null
    }
}
