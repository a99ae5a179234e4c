/*
 * Suspends inside a pointer-input block and, on every tap, writes the given color into the shared
 * text-dialog color state.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectStickerColorTap(
    color: Color,
    textDialogColor: androidx.compose.runtime.MutableState<Color>,
) = detectTapGestures(onTap = {
    textDialogColor.value = color
})
