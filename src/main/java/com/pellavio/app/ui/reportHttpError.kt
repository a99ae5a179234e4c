/*
 * Passes a failed HTTP upload to the callback as a null result and a message naming the status
 * code.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.CreatorContentResponse
import retrofit2.Response

internal inline fun reportHttpError(onResult: (CreatorContentResponse?, String?) -> Unit,response: Response<CreatorContentResponse>) {
            onResult(null, "Upload fehlgeschlagen (${response.code()})")
        
}
