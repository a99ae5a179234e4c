/*
 * Gives every strip item a null content type after indexing items.
 */
package com.pellavio.app.ui.screens

import android.net.Uri

internal class ImageEditorItemContentType(
    private val items: List<Uri>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { null }
}
