package com.pellavio.app.ui

import com.pellavio.app.data.network.MusicResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object MusicLoader {
    // Fetches the music info for url on the IO dispatcher and passes the result to
    // onResult on the main thread; on failure onResult receives nulls.
    suspend fun loadMusicByUrl(
        viewModel: MainViewModel,
        url: String,
        onResult: (MusicResponse?, String?) -> Unit
    ) {
        try {
            // The request runs off the main thread, and anything it throws goes to the catch
            // below.
            val response = withContext(Dispatchers.IO) { MusicRequest.fetch(viewModel, url) }
            if (response.isSuccessful) {
                withContext(Dispatchers.Main) { MusicResultDelivery.deliver(onResult, response) }
            } else {
                withContext(Dispatchers.Main) { MusicNotFoundNotifier.reportNotFound(onResult) }
            }
        } catch (e: Exception) {
            // If onResult throws during delivery, it is called again here with nulls.
            withContext(Dispatchers.Main) { MusicErrorNotifier.reportError(onResult) }
        }
    }
}
