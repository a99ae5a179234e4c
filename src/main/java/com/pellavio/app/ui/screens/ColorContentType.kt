/*
 * Turns a per-colour content-type function into an index lookup over a colour list.
 */
package com.pellavio.app.ui.screens

import androidx.compose.ui.graphics.Color

class ColorContentType(
    private val contentType: (Color) -> Any?,
    private val items: List<Color>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
