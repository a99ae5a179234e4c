/*
 * Reports a failed upload to the callback as a null result and a German message that includes the
 * HTTP code.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.CreatorContentResponse
import retrofit2.Response

internal fun reportHttpFailure(
    onResult: (CreatorContentResponse?, String?) -> Unit,
    response: Response<CreatorContentResponse>
) {
    onResult(null, "Upload fehlgeschlagen (${response.code()})")
}
