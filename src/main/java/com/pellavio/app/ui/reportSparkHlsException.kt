/*
 * Reports an exception as a null result with its possibly null message.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.CreatorContentResponse

internal inline fun reportSparkHlsException(onResult: (CreatorContentResponse?, String?) -> Unit,e: Exception) {
    onResult(null, e.message)
}
