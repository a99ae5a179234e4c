/*
 * Adapts a flow of string lists into a flow of deduplicated sets by routing each list through
 * UniqueStringsCollector.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits unique strings. */
class UniqueStringsFlow(
    private val upstream: Flow<List<String>>,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        upstream.collect(UniqueStringsCollector(collector))
    }
}
