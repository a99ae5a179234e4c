/*
 * Lays out root categories in a honeycomb sized so three hexagons span the width, highlighting the
 * expanded root and routing taps and subscribe actions to the callbacks. As a
 * BoxWithConstraintsScope extension, it runs only inside a BoxWithConstraints, which supplies
 * maxWidth.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pellavio.app.data.network.VipCategoryResponse
import kotlin.math.sqrt

class HoneycombTopBoxContent(
    private val topItems: List<VipCategoryResponse>,
    private val expandedRootId: String,
    private val subscribedCategoryIds: Set<String>,
    private val onToggleRoot: (String) -> Unit,
    private val onSubscribeCategory: (VipCategoryResponse) -> Unit
) {
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        val rowItems = 3
        // A hexagon of radius r is r·√3 wide, so dividing by 3·√3 ≈ 5.196 fits three per row; for
        // example, maxWidth 360dp gives about 69.3dp.
        val cellRadius = maxWidth / (rowItems * sqrt(3f))
        HoneycombLayout(
            modifier = Modifier.fillMaxWidth(),
            cellRadius = cellRadius
        ) {
            topItems.forEach { item ->
                HexCategoryTile(
                    item = item,
                    isSelected = expandedRootId == item.id,
                    isSubscribed = subscribedCategoryIds.contains(item.id),
                    size = cellRadius, onClick = { onToggleRoot(item.id) },
                    onSubscribeClick = { onSubscribeCategory(item) })
            }
        }
    }
}
