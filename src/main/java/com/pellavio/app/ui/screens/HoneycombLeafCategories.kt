/*
 * Draws one 44dp hexagon tile per leaf category, never marked selected; a tap reports the leaf's
 * id, and the subscribe action passes the whole category.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.pellavio.app.data.network.VipCategoryResponse

class HoneycombLeafCategories(
    private val sortedSub: List<VipCategoryResponse>,
    private val subscribedCategoryIds: Set<String>,
    private val onSelectLeaf: (String) -> Unit,
    private val onSubscribeCategory: (VipCategoryResponse) -> Unit
) {
    @Composable
    operator fun invoke() {

        // Tiles follow sortedSub's order because nothing here re-sorts, and an empty list draws
        // nothing.
        sortedSub.forEach { leaf ->
            HexCategoryTile(
                item = leaf,
                isSelected = false,
                isSubscribed = subscribedCategoryIds.contains(leaf.id),
                size = 44.dp,
                onClick = { onSelectLeaf(leaf.id) },
                onSubscribeClick = { onSubscribeCategory(leaf) }
            )
        }
    }
}
