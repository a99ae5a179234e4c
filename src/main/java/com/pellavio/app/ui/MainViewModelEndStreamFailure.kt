package com.pellavio.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reports a failed stream end on the main thread. */
suspend fun endStreamFailure(onResult: (Boolean) -> Unit) {
    // The callback runs on Main, so it may update UI state.
    withContext(Dispatchers.Main) { onResult(false) }
}
