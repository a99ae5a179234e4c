package com.pellavio.app.ui.screens

/**
 * Orders players by score, highest first, by swapping the compared arguments.
 */
internal class RoundResultScoreDescendingComparator : Comparator<SknChPlayer> {
    override fun compare(a: SknChPlayer, b: SknChPlayer): Int = compareValues(b.score, a.score)
}
