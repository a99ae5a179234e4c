/*
 * Draws an up or down arrow from a shared MutableState flag. Reading expanded.value inside invoke
 * makes whatever toggles that state redraw the arrow on recomposition.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.runtime.MutableState

internal class ChildCardExpandIcon(
    private val expanded: MutableState<Boolean>
) {
    @androidx.compose.runtime.Composable
    operator fun invoke() {
        // The null contentDescription makes accessibility services skip this arrow.
        androidx.compose.material3.Icon(
            imageVector = if (expanded.value) androidx.compose.material.icons.Icons.Default.KeyboardArrowUp else androidx.compose.material.icons.Icons.Default.KeyboardArrowDown,
            contentDescription = null
        )
    }
}
