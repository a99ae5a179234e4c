/*
 * Reports a stream key error by passing null to the callback.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.LiveStreamKeyResponse

internal fun loadStreamKeyError(onResult: (LiveStreamKeyResponse?) -> Unit) = onResult(null)
