package com.pellavio.app.ui.screens

import android.graphics.Path
import androidx.compose.ui.graphics.Color

/** Ein fertiger Strich der Zeichenfläche, in Pixeln der Fläche; die Breite in Pixeln (nicht dp). */
internal data class DrawnPath(
    val path: Path,
    val color: Color,
    val strokeWidthPx: Float,
)
