package com.pellavio.app.ui.screens

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Tiles of one platform colour: the two end caps and two middle pieces. As a data class, equality
 * compares all four bitmaps.
 */
data class TndPlatformTiles(
    val left: ImageBitmap,
    val center: ImageBitmap,
    val longer: ImageBitmap,
    val right: ImageBitmap
)
