/*
 * Fetches VIP categories for a parent id and sets the list on the main dispatcher, empty when the
 * body is null; errors are only logged.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * Загрузка списка VIP-категорий.
 */
internal suspend fun MainViewModel.loadVipCategoriesBlock(parentId: String) {
        try {
            val response = apiService.getVipCategories(parentId)
            // Keeps the previous list.
            if (!response.isSuccessful) return
            val list = response.body() ?: emptyList()
            withContext(Dispatchers.Main) { _vipCategories.value = list }
        } catch (e: Exception) {
            Timber.tag("MainViewModel").e("loadVipCategories: ${e.message}")
        }
}
