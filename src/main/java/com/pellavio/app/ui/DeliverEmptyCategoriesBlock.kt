/*
 * Passes an empty category list straight to the given callback without any request.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.VipCategoryResponse

internal suspend fun deliverEmptyCategoriesBlock(onResult: (List<VipCategoryResponse>) -> Unit) {
    onResult(emptyList())
}
