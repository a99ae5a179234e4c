package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.FamilyChildEntry

internal class FamilyChildItemKey(
    private val items: List<FamilyChildEntry>,
    private val key: (Any?) -> Any,
) : (Int) -> Any {
    /**
     * Looks up the entry at this index; the index must lie within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
