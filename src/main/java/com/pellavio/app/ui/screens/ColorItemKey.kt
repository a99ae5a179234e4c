/*
 * Turns a per-colour key function into an index lookup over a colour list.
 */
package com.pellavio.app.ui.screens

import androidx.compose.ui.graphics.Color

class ColorItemKey(
    private val key: (Color) -> Any,
    private val items: List<Color>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
