/*
 * Records one placed mark: its row and column, the player character, and a Long placement time.
 */
package com.pellavio.app.ui.screens

data class TttCell(
    val row: Int,
    val col: Int,
    val player: Char,
    val placedAt: Long
)
