/*
 * Navigation action for a search result: it opens the spark's content by its id and then
 * dismisses, always in that order.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.CreatorContentResponse

internal class SparkSearchNavigateAction(
    private val onNavigateToContent: (String) -> Unit,
    private val spark: CreatorContentResponse,
    private val onDismiss: () -> Unit
) : Function0<Unit> {
    override fun invoke() {
        onNavigateToContent(spark.id)
        onDismiss()
    }
}
