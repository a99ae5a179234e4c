package com.pellavio.app.ui.screens

/* Default key/content type for the list items: none. */
internal object ForwardSheetDefaultKeyFirst : (ForwardTarget) -> Nothing? {
    /**
     * Null means the item has no explicit key or content type.
     */
    override fun invoke(item: ForwardTarget): Nothing? {
        return null
    }
}
