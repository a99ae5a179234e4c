/*
 * Turns a content-type function that takes a color into one that takes an index by reading
 * items[index], so a bad index throws.
 */
package com.pellavio.app.ui.screens

import androidx.compose.ui.graphics.Color

internal class BackgroundColorPickerDialogItemType(
    private val contentType: (Color) -> Any?,
    private val items: List<Color>,
) : (Int) -> Any? {

    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
