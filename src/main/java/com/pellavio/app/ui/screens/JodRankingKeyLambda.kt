/*
 * Turns a key function that takes an index and an entry into one that takes only an index, by
 * looking up the entry first.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.JodLeaderboardEntry

internal class JodRankingKeyLambda(
    private val key: (index: Int, item: JodLeaderboardEntry) -> Any,
    private val items: List<JodLeaderboardEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
