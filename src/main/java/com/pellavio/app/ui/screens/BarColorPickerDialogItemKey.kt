/*
 * Looks up items[index] and returns key for that color, so an invalid index throws.
 */
package com.pellavio.app.ui.screens

import androidx.compose.ui.graphics.Color

internal class BarColorPickerDialogItemKey(
    private val key: (Color) -> Any?,
    private val items: List<Color>,
) : (Int) -> Any? {

    override operator fun invoke(index: Int): Any? = key(items[index])
}
