package com.pellavio.app.ui

import com.pellavio.app.data.network.MusicResponse

// Reports an unsuccessful response to the caller.
internal object MusicNotFoundNotifier {
    fun reportNotFound(onResult: (MusicResponse?, String?) -> Unit) {
        // Passes the same nulls as an error, so callers cannot tell them apart.
        onResult(null, null)
    }
}
