package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.FamilyChildEntry

internal class FamilyChildContentType(
    private val items: List<FamilyChildEntry>,
    private val contentType: (Any?) -> Any?,
) : (Int) -> Any? {
    /**
     * Looks up the entry at this index; the index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
