/*
 * Wraps an upstream flow of status lists so that each collector receives only the entries that
 * ActiveStatusCollector keeps.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.local.StatusEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ActiveStatusFlow(
    private val upstream: Flow<List<StatusEntity>>,
) : Flow<List<StatusEntity>> {
    override suspend fun collect(collector: FlowCollector<List<StatusEntity>>) {
        // Each collect call builds a fresh wrapper and collects upstream again, so no state is
        // shared between collections.
        upstream.collect(ActiveStatusCollector(collector))
    }
}
