package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Pointer input handler for a font option; a tap selects font index i
internal class SparkTextFontTapDetector(
    private val i: Int,
    private val spTextFontIndexDelegate: MutableIntState
) : PointerInputEventHandler {
    /**
     * Repeated taps just reassign the same index i; listening continues until the pointer input is
     * cancelled.
     */
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { spTextFontIndexDelegate.intValue = i })
    }
}
