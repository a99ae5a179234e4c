/*
 * Marks which part of the crop frame a drag has grabbed: none, a corner or an edge.
 */
package com.pellavio.app.ui.screens

internal enum class CropHandle {
    NONE,
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT,
    TOP,
    BOTTOM,
    LEFT,
    RIGHT,
}
