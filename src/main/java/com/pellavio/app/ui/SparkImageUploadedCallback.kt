/*
 * Hands the uploaded Spark to onResult with a null message, and run does nothing else even though
 * it is a suspend function.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.CreatorContentResponse

/** Meldet den hochgeladenen Spark an den UI-Callback. */
internal class SparkImageUploadedCallback(
    private val onResult: (spark: CreatorContentResponse?, message: String?) -> Unit,
    private val newSpark: CreatorContentResponse,
) {
    suspend fun run() {
        onResult(newSpark, null)
    }
}
