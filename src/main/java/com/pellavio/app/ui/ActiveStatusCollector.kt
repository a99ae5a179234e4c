/*
 * Passes each status list downstream after dropping entries that have already expired.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.local.StatusEntity
import kotlinx.coroutines.flow.FlowCollector

class ActiveStatusCollector(
    private val downstream: FlowCollector<List<StatusEntity>>,
) : FlowCollector<List<StatusEntity>> {
    override suspend fun emit(value: List<StatusEntity>) {
        // The clock is read once per element, and an entry whose expiresAt equals the current
        // millis is dropped.
        downstream.emit(value.filter { it.expiresAt > System.currentTimeMillis() })
    }
}
