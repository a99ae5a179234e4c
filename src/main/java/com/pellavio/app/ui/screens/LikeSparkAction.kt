/*
 * Sends a LIKE interaction for the given spark, identified by its id, through the view model.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.CreatorContentResponse
import com.pellavio.app.ui.MainViewModel

class LikeSparkAction(private val viewModel: MainViewModel, private val spark: CreatorContentResponse) {
    fun run() {
        try {
            // Any Exception from tracking is caught and dropped, so failures go unreported.
            viewModel.trackSparkInteraction(spark.id, "LIKE", null)
        } catch (_: Exception) {}
    }
}
