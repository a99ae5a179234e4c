/*
 * Passes the received stream key body, possibly null, straight to the callback.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.LiveStreamKeyResponse

internal fun loadStreamKeySuccess(
    onResult: (LiveStreamKeyResponse?) -> Unit,
    body: LiveStreamKeyResponse?,
) = onResult(body)
