package com.pellavio.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response

/** Reports on the main thread whether ending the stream succeeded. */
suspend fun endStreamSuccess(response: Response<Map<String, String>>, onResult: (Boolean) -> Unit) {
    // Any 2xx status counts as success; the body is never read.
    withContext(Dispatchers.Main) { onResult(response.isSuccessful) }
}
