/*
 * Saves the given spark by its id through the saveSpark extension on the view model.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.CreatorContentResponse
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.saveSpark

class SaveSparkAction(private val viewModel: MainViewModel, private val spark: CreatorContentResponse) {
    fun run() {
        try {
            // Any Exception from saving is caught and dropped, so callers never see it and get no
            // failure signal.
            viewModel.saveSpark(spark.id)
        } catch (_: Exception) {}
    }
}
