/*
 * Holds one wall's x and top y, width w and height h.
 */
package com.pellavio.app.ui.screens

data class GameWall(val x: Float, val topY: Float, val w: Float, val h: Float)
