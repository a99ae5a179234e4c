/*
 * Passes a failure to the callback as a null result with the exception's message.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.CreatorContentResponse

internal fun reportException(
    onResult: (CreatorContentResponse?, String?) -> Unit,
    e: Exception
) {
    onResult(null, e.message)
}
