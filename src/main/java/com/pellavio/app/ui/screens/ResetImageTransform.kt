/*
 * Returns the image zoom to scale 1 with no pan offset, leaving video transforms untouched.
 */
package com.pellavio.app.ui.screens

import androidx.compose.ui.geometry.Offset

internal suspend fun resetImageTransform(
    imgScale: androidx.compose.runtime.MutableFloatState,
    imgOffset: androidx.compose.runtime.MutableState<Offset>,
) {
    imgScale.floatValue = 1f
    imgOffset.value  = Offset.Zero
}
