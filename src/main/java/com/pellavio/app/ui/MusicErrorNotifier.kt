/*
 * Reports a failed music request by passing nulls to the callback.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.MusicResponse

internal object MusicErrorNotifier {
    fun reportError(onResult: (MusicResponse?, String?) -> Unit) {
        onResult(null, null)
    }
}
