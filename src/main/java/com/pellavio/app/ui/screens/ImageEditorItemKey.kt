/*
 * Builds each strip item's lazy-list key by passing its index and Uri to key.
 */
package com.pellavio.app.ui.screens

import android.net.Uri

internal class ImageEditorItemKey(
    private val key: (Int, Uri) -> Any,
    private val items: List<Uri>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
