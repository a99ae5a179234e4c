package com.pellavio.app.ui.screens

import androidx.compose.ui.graphics.ImageBitmap

/** Die Bilder einer Spielfigur von "JUMP and Run", nach rechts blickend: stehend, im Lauf, im Sprung. */
data class CharSprites(
    val stand: ImageBitmap,
    val run:   ImageBitmap,
    val jump:  ImageBitmap,
)
