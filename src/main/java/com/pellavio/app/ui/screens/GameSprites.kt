/*
 * Bundles every image a game scene draws into one immutable value, so callers pass a single object
 * instead of many bitmaps.
 */
package com.pellavio.app.ui.screens

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Platforms and clouds each come as separate left, middle and right pieces.
 */
data class GameSprites(
    val mario:        CharSprites,
    val luigi:        CharSprites,
    val peach:        CharSprites,
    val blockActive:  ImageBitmap,
    val blockInactive:ImageBitmap,
    val groundTile:   ImageBitmap,
    val platformLeft:  ImageBitmap,
    val platformMid:   ImageBitmap,
    val platformRight: ImageBitmap,
    val cloudLeft:    ImageBitmap,
    val cloudMid:     ImageBitmap,
    val cloudRight:   ImageBitmap,
    val bgHills:      ImageBitmap
)
