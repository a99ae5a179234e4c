/*
 * Binds one swatch color to the selection callback, so it can be called later with no arguments.
 */
package com.pellavio.app.ui.screens

import androidx.compose.ui.graphics.Color

internal class BackgroundColorPickerDialogSwatchClick(
    private val onColorSelected: (Color) -> Unit,
    private val color: Color,
) : () -> Unit {

    override operator fun invoke() {
        onColorSelected(color)
    }
}
