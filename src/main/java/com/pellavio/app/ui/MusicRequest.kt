package com.pellavio.app.ui

import com.pellavio.app.data.network.MusicResponse

// Performs the network request for a music URL.
internal object MusicRequest {
    /**
     * Runs on the caller's dispatcher; MusicLoader runs it on IO.
     */
    suspend fun fetch(viewModel: MainViewModel, url: String): retrofit2.Response<MusicResponse> =
        viewModel.apiService.getMusicByUrl(url)
}
