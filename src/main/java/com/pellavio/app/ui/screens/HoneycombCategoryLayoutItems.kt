/*
 * Emits one hex tile per entry of bottomItems, in list order. A tile is selected when its id
 * equals expandedRootId and subscribed when its id is in subscribedCategoryIds. Taps go out
 * through onToggleRoot and onSubscribeCategory, and no state is kept here.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.pellavio.app.data.network.VipCategoryResponse

internal class HoneycombCategoryLayoutItems(
    private val bottomItems: List<VipCategoryResponse>,
    private val expandedRootId: String?,
    private val subscribedCategoryIds: Set<String>,
    private val level1Radius: Float,
    private val onToggleRoot: (String) -> Unit,
    private val onSubscribeCategory: (VipCategoryResponse) -> Unit,
) {
    @Composable
    operator fun invoke() {
        bottomItems.forEach { cat ->
            val isSelected = expandedRootId == cat.id
            val isSubscribed = cat.id in subscribedCategoryIds
            // level1Radius is the tile size in dp, and a tap toggles the root by id.
            HexCategoryTile(
                item = cat,
                isSelected = isSelected,
                isSubscribed = isSubscribed,
                size = level1Radius.dp,
                onClick = { onToggleRoot(cat.id) },
                onSubscribeClick = { onSubscribeCategory(cat) }
            )
        }
    }
}
