/*
 * Suspends inside a pointer-input block and, on every tap, writes the given index into the shared
 * text-dialog font state.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectStickerFontTap(
    index: Int,
    textDialogFontIndex: androidx.compose.runtime.MutableIntState,
) = detectTapGestures(onTap = {
    textDialogFontIndex.intValue = index
})
