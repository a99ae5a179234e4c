package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

/** Horizontal offset of a message row, taken from the rounded offsetX state. */
internal class OffsetXProvider(private val offsetX: MutableState<Float>) : (Density) -> IntOffset {
    /**
     * Rounds to the nearest pixel, so 12.6f gives x = 13; the vertical offset always stays 0.
     */
    override fun invoke(it: Density): IntOffset = IntOffset(offsetX.value.roundToInt(), 0)
}
