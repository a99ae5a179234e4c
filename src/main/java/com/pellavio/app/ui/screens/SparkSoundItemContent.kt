/*
 * Draws the grid cell at a given index as a SparkSoundTile for that item.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.pellavio.app.data.network.CreatorContentResponse

internal class SparkSoundItemContent(
    private val items: List<CreatorContentResponse>,
    private val onNavigateToSpark: (String) -> Unit
)
 {
    @Composable
    operator fun invoke(gridItemScope: LazyGridItemScope, index: Int) {
        val spark = items[index]
        // Only index 0 is featured.
        val isFeatured = index == 0
        // Remembering the click lambda keyed on callback and spark keeps one instance across
        // recompositions until either changes.
        SparkSoundTile(spark, isFeatured,
            remember(onNavigateToSpark, spark) {
                { onNavigateToSpark(spark.id) }
            }
        )
    }
}
