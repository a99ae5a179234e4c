/*
 * Fetches a music track list for a query and reports the outcome through onResult on the main
 * thread. The request runs on the IO dispatcher, and the response goes to loadMusicLibrarySuccess
 * or loadMusicLibraryError depending on its HTTP status.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import com.pellavio.app.data.network.LetheMusicTrack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun MainViewModel.loadMusicLibrary(query: String, onResult: (List<LetheMusicTrack>?, String?) -> Unit) {
    viewModelScope.launch {
        try {
            val response = withContext(Dispatchers.IO) { apiService.getLetheLibrary(query) }
            if (response.isSuccessful) {
                withContext(Dispatchers.Main) { loadMusicLibrarySuccess(onResult, response) }
            } else {
                withContext(Dispatchers.Main) { loadMusicLibraryError(onResult, response) }
            }
        } catch (e: Exception) {
            // Any exception lands here and reports null with the exception's message, which may
            // itself be null. This includes exceptions thrown inside onResult in either branch, so
            // the callback can then run a second time.
            withContext(Dispatchers.Main) { onResult(null, e.message) }
        }
    }
}
