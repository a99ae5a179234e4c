package com.pellavio.app.ui

import com.pellavio.app.data.network.VipCategoryResponse

import retrofit2.Response

/** Передаёт тело ответа категорий в onResult; при отсутствии тела — пустой список. */
internal suspend fun deliverCategoriesBlock(
    onResult: (List<VipCategoryResponse>) -> Unit,
    response: Response<List<VipCategoryResponse>>,
) {
    // A null body is delivered as an empty list, never null.
    onResult(response.body() ?: emptyList())
}
