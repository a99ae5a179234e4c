/*
 * Asks the server to save a spark, then copies the returned saved flag onto the matching item of
 * the VIP feed.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.launch

import timber.log.Timber

internal fun MainViewModel.saveSpark(sparkId: String) {
    viewModelScope.launch {
        try {
            val resp = apiService.saveSpark(sparkId)
            if (resp.isSuccessful) {
                // A missing body or a saved value that isn't a Boolean counts as false, so the
                // item then shows as not saved.
                val saved = resp.body()?.get("saved") as? Boolean ?: false
                _vipFeed.value = _vipFeed.value.map {
                    if (it.id == sparkId) it.copy(saved = saved) else it
                }
            }
        } catch (e: Exception) {
            Timber.tag("MainViewModel").e("saveSpark: ${e.message}")
        }
    }
}
