/*
 * Turns a key function that takes an index and a ranking entry into one that takes only an index,
 * by looking up the entry first.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.GameRankingEntry

internal class RankingKeyLambda(
    private val key: (index: Int, item: GameRankingEntry) -> Any,
    private val items: List<GameRankingEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
