package com.pellavio.app.ui.screens

/**
 * Sorts players highest score first; equal scores compare as zero.
 */
internal class ScoreDescendingComparator : Comparator<SknChPlayer> {
    override fun compare(a: SknChPlayer, b: SknChPlayer): Int = compareValues(b.score, a.score)
}
