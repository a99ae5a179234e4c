/*
 * Holds a popup's x, y position and its alpha, which defaults to opaque 1f.
 */
package com.pellavio.app.ui.screens

data class CoinPopup(val x: Float, val y: Float, val alpha: Float = 1f)
