/*
 * Bundles five image bitmaps, named by glass side and position, as one value.
 */
package com.pellavio.app.ui.screens

import androidx.compose.ui.graphics.ImageBitmap

data class TndGlassTiles(
    val leftUp: ImageBitmap,
    val leftBottom: ImageBitmap,
    val rightUp: ImageBitmap,
    val rightBottom: ImageBitmap,
    val longerBottom: ImageBitmap
)
