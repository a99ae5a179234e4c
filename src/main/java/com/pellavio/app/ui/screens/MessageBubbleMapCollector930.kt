package com.pellavio.app.ui.screens

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards the value stored for [myClientId] in each emitted map to [collector].
 */
class MessageBubbleMapCollector930(
    private val collector: FlowCollector<Float?>,
    private val myClientId: String,
) : FlowCollector<Map<String, Float>> {

    /**
     * Emits null when the map has no entry for myClientId. It emits once per map and does not
     * filter repeated values.
     */
    override suspend fun emit(value: Map<String, Float>) {
        collector.emit(value[myClientId])
    }
}
