package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun MainViewModel.likeAnonQuestion(questionId: String, profileUserId: String?) {
    viewModelScope.launch {
        try {
            val resp = apiService.likeAnonQuestion(questionId)
            // Reloads only on a successful response and for a known profile; exceptions are
            // swallowed silently.
            if (resp.isSuccessful) profileUserId?.let { loadNearbyAnonQuestions(it) }
        } catch (_: Exception) {}
    }
}
