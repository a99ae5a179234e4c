/*
 * Loads the comments of one spark, keeping the result only if this request is still the latest
 * one.
 */
package com.pellavio.app.ui

suspend fun MainViewModel.fetchSparkComments(sparkId: String, mySeq: Int) {
    try {
        val response = apiService.getSparkComments(sparkId)
        // A response whose mySeq no longer equals sparkCommentsLoadSeq is dropped, so an older
        // request cannot overwrite comments from a newer one.
        if (response.isSuccessful && sparkCommentsLoadSeq == mySeq) _sparkComments.value = response.body() ?: emptyList()
    } catch (e: Exception) {
        timber.log.Timber.tag("LETHE_SPARK").e("loadSparkComments: ${e.message}")
    }
}
