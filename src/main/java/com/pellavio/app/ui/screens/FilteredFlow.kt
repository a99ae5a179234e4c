/*
 * Wraps a string flow so that each collection runs through FilteredFlowCollector, which drops
 * "none" values.
 */
package com.pellavio.app.ui.screens

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FilteredFlow(
    private val source: Flow<String>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(FilteredFlowCollector(collector))
    }
}
