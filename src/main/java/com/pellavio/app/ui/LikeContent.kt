package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * VIP-Feature: liked einen VIP-Inhalt über das Backend.
 * Bei Fehler wird der Feed neu geladen.
 */
fun MainViewModel.likeContent(contentId: String) {
    viewModelScope.launch {
        try {
            apiService.likeContent(contentId)
        } catch (e: Exception) {
            Timber.tag("MainViewModel").e("likeContent fehlgeschlagen: ${e.message}")
            // The feed is reloaded only on failure; a successful like triggers no refresh here.
            loadVipFeed()
        }
    }
}
