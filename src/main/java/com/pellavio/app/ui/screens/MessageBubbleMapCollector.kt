package com.pellavio.app.ui.screens

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards the progress stored for [myClientId] in each emitted map to [collector]; a map without
 * an entry for it (no upload running) gives 1.
 */
class MessageBubbleMapCollector<T>(
    private val collector: FlowCollector<Float>,
    private val myClientId: String,
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        collector.emit((value as? Map<*, *>)?.get(myClientId) as? Float ?: 1f)
    }
}
