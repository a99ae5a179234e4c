package com.pellavio.app.ui.screens

/** Default per-item lambda of the grid items: yields no value for any item. */
object SparkAddEditorScreenItemsDefaultKey : Function1<Any?, Any?> {
    /**
     * Returns null for every item, so no item gets its own value.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
