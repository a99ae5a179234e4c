package com.pellavio.app.ui.screens

import kotlinx.coroutines.flow.FlowCollector

// Passes every value on to the downstream collector except "none".
class FilteredFlowCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // The comparison is exact and case-sensitive, so "None" and " none" are passed on.
        if (value != "none") {
            collector.emit(value)
        }
    }
}
