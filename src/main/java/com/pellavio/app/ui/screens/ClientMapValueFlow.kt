package com.pellavio.app.ui.screens

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow of the values stored for [myClientId] in the maps emitted by [upstream].
 */
class ClientMapValueFlow(
    private val upstream: Flow<Map<String, Float>>,
    private val myClientId: String,
) : Flow<Float?> {

    /**
     * Each collect starts a fresh collection of upstream. Nothing is cached or shared between
     * collectors.
     */
    override suspend fun collect(collector: FlowCollector<Float?>) {
        upstream.collect(MessageBubbleMapCollector930(collector, myClientId))
    }
}
