/*
 * Gives every index a null content type, but reads the winner first, so an out-of-range index
 * still throws.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.GameMonthWinner

internal class WinnerTypeLambda(
    private val items: List<GameMonthWinner>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
