/*
 * Turns upstream question lists into unanswered counts, one Int per list, via
 * UnansweredCountCollector.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.NearbyAnonQuestion
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UnansweredCountFlow(
    private val upstream: Flow<List<NearbyAnonQuestion>>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // This suspends until upstream completes or the collector throws.
        upstream.collect(UnansweredCountCollector(collector))
    }
}
