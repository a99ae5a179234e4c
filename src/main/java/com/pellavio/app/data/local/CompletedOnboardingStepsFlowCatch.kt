/*
 * Shaped like a Flow catch handler, it receives the flow's collector and the thrown exception and
 * decides whether the stream continues.
 */
package com.pellavio.app.data.local

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

// Emits empty preferences on read errors; other errors are rethrown.
suspend fun completedOnboardingStepsFlowCatch(
        collector: FlowCollector<Preferences>,
        exception: Throwable
    ) {
        if (exception is IOException) {
            collector.emit(emptyPreferences())
        } else {
            // Other failures, including cancellation, propagate to whoever collects the flow.
            throw exception
        }
    }
