/*
 * Forwards each emitted value to the wrapped collector, except the string "none"; nulls pass
 * through.
 */
package com.pellavio.app.ui.screens

import kotlinx.coroutines.flow.FlowCollector

internal class EventFilterCollector<T>(
    private val collector: FlowCollector<T>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        if ((value as String?) != "none") collector.emit(value)
    }
}
