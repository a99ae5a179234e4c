package com.pellavio.app.ui.screens

/**
 * Default [LazyListScope.items] contentType — returns `null` for every item.
 */
internal object ContactImportDefaultKey : (Any?) -> Any? {
    /**
     * A null contentType puts every item in one shared reuse type.
     */
    override fun invoke(item: Any?): Any? = null
}
