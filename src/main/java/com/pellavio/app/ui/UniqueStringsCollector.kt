/*
 * Collapses each string list into a set, keeping first-seen order; for example, [a, b, a] emits
 * {a, b}.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.flow.FlowCollector

/** Emits unique strings. */
class UniqueStringsCollector(
    private val downstream: FlowCollector<Set<String>>,
) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        downstream.emit(value.toSet())
    }
}
