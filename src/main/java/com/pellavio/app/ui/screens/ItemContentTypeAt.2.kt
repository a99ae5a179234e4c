package com.pellavio.app.ui.screens

import kotlin.jvm.internal.Lambda

class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : Lambda<Any?>(1), (Int) -> Any? {
    /**
     * An index outside items throws before contentType runs.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items.get(index))
    }
}
