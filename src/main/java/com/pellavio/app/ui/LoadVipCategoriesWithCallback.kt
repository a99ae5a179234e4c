/*
 * Fetches VIP categories for parentId and delivers the outcome to onResult on Dispatchers.Main,
 * where success, an unsuccessful response and a thrown exception each go to their own helper.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.VipCategoryResponse
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.loadVipCategoriesWithCallback(
    parentId: String?,
    onResult: (List<VipCategoryResponse>) -> Unit
) = try {
    val response = apiService.getVipCategories(parentId)
    if (response.isSuccessful) {
        withContext(kotlinx.coroutines.Dispatchers.Main) {
            loadVipCategoriesSuccess(onResult, response)
        }
    } else {
        withContext(kotlinx.coroutines.Dispatchers.Main) {
            loadVipCategoriesFailure(onResult)
        }
    }
} catch (e: Exception) {
    // Even when the request throws, onResult still gets a reply, which is an empty list.
    withContext(kotlinx.coroutines.Dispatchers.Main) {
        loadVipCategoriesEmptyResult(onResult)
    }
}
