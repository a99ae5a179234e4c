/*
 * Loads discussions for a category into _vipDiscussions, where a null body stores an empty list
 * and failed responses or exceptions leave the value unchanged.
 */
package com.pellavio.app.ui

import timber.log.Timber

internal suspend fun MainViewModel.loadVipDiscussions(category: String) {
    try {
        val response = apiService.getVipDiscussions(category)
        if (response.isSuccessful) {
            _vipDiscussions.value = response.body() ?: emptyList()
        }
    } catch (e: Exception) {
        Timber.tag("MainViewModel").e("loadVipDiscussions fehlgeschlagen: ${e.message}")
    }
}
