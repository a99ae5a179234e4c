/*
 * Reports a stream key failure by passing null to the callback.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.LiveStreamKeyResponse

internal fun loadStreamKeyFailure(onResult: (LiveStreamKeyResponse?) -> Unit) = onResult(null)
