package com.pellavio.app.ui

import com.pellavio.app.data.network.MusicResponse

// Hands a successful response body to the caller.
internal object MusicResultDelivery {
    fun deliver(
        onResult: (MusicResponse?, String?) -> Unit,
        response: retrofit2.Response<MusicResponse>
    ) {
        // The body can still be null on success; no message is passed.
        onResult(response.body(), null)
    }
}
