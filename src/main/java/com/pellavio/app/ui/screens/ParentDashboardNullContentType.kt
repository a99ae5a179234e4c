package com.pellavio.app.ui.screens

// Default content type: every item shares the same (null) type.
object ParentDashboardNullContentType : (Any?) -> Nothing? {
    /**
     * Returning null for every item puts all items in one reuse pool.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
