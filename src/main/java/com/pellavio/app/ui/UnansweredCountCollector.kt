/*
 * Replaces each question list with the number of entries whose answer is null.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.NearbyAnonQuestion
import kotlinx.coroutines.flow.FlowCollector

class UnansweredCountCollector(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<List<NearbyAnonQuestion>> {
    override suspend fun emit(value: List<NearbyAnonQuestion>) {
        // An empty list emits 0; three questions with one answered emits 2.
        downstream.emit(value.count { it.answer == null })
    }
}
