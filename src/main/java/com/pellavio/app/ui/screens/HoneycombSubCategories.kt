/*
 * Draws one 53dp hexagon tile per subcategory and highlights the expanded one; a tap sends that id
 * to onToggleSub, and the subscribe action passes the category itself.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.pellavio.app.data.network.VipCategoryResponse

class HoneycombSubCategories(
    private val sorted: List<VipCategoryResponse>,
    private val expandedSubId: String,
    private val subscribedCategoryIds: Set<String>,
    private val onToggleSub: (String) -> Unit,
    private val onSubscribeCategory: (VipCategoryResponse) -> Unit
) {
    @Composable
    operator fun invoke() {
        sorted.forEach { sub ->
            HexCategoryTile(
                item = sub,
                isSelected = expandedSubId == sub.id,
                isSubscribed = subscribedCategoryIds.contains(sub.id),
                size = 53.dp,
                onClick = { onToggleSub(sub.id) },
                onSubscribeClick = { onSubscribeCategory(sub) }
            )
        }
    }
}
