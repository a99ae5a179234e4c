/*
 * Sends a like to a nearby user by username on the view model scope; a "matched" reply sets a
 * match status message and reloads the nearby matches.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope

import com.pellavio.app.data.network.NearbyLikeByUsernameRequest

import kotlinx.coroutines.launch

fun MainViewModel.sendNearbyLikeByUsername(
    username:  String,
    onResult:  (Boolean) -> Unit
) {
    viewModelScope.launch {
        try {
            val resp = apiService.sendLikeByUsername(NearbyLikeByUsernameRequest(username))
            if (resp.isSuccessful) {
                if (resp.body()?.get("status") == "matched") {
                    _statusMessage.value = "Es ist ein Match!"
                    loadNearbyMatches()
                } else {
                    _statusMessage.value = "Like gesendet!"
                }
                // True for every successful response, matched or not; a failed response or any
                // thrown exception gives false.
                onResult(true)
            } else {
                onResult(false)
            }
        } catch (e: Exception) {
            onResult(false)
        }
    }
}
