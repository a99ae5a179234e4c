/*
 * Turns a key function that takes a color into one that takes an index by looking up items[index],
 * so an index out of range throws.
 */
package com.pellavio.app.ui.screens

import androidx.compose.ui.graphics.Color

internal class BackgroundColorPickerDialogItemKey(
    private val key: (Color) -> Any?,
    private val items: List<Color>,
) : (Int) -> Any? {

    override operator fun invoke(index: Int): Any? = key(items[index])
}
