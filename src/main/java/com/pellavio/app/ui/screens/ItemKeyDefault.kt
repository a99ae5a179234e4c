package com.pellavio.app.ui.screens

// Default content type of LazyListScope.items() in AddContactDialog(): always null.
object ItemKeyDefault : Function1<Any?, Void?> {
    /**
     * Returning null for every item puts all items under one content type.
     */
    override fun invoke(item: Any?): Void? {
        return null
    }
}
