package com.pellavio.app.ui.screens

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Passes on only event values other than "none". */
internal class EventFilterFlow(private val flow: Flow<String?>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Each collection gets its own filter; null values pass, since only "none" is dropped.
        flow.collect(EventFilterCollector(collector))
    }
}
