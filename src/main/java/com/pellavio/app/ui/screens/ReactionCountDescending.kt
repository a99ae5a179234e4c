/*
 * Orders pairs by the size of their list, largest first, because compareValues receives b before
 * a.
 */
package com.pellavio.app.ui.screens

import kotlin.Pair

/** Sortiert nach Anzahl Reaktionen absteigend */
class ReactionCountDescending : Comparator<Pair<String, List<String>>> {
    override fun compare(a: Pair<String, List<String>>, b: Pair<String, List<String>>): Int =
        compareValues(b.second.size, a.second.size)
}
