/*
 * Turns a key function that takes an index and a winner into one that takes only an index, by
 * looking up the winner first.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.GameMonthWinner

internal class WinnerKeyLambda(
    private val key: (index: Int, item: GameMonthWinner) -> Any,
    private val items: List<GameMonthWinner>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
