/*
 * Renders one ranked score row, where the rank is the zero-based index plus one.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.Composable

@Composable
internal fun RoundResultScoreRow(index: Int, items: List<Any?>) {
    val player = items[index] as SknChPlayer
    PlayerScoreRow(index + 1, player)
}
