/*
 * Reports an empty category list to the caller through onResult.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.VipCategoryResponse

internal fun loadVipCategoriesEmptyResult(onResult: (List<VipCategoryResponse>) -> Unit) {
    onResult(emptyList())
}
