/*
 * Loads spark statistics into _sparkStats on success, where a null body sets it to null; failures
 * are only logged.
 */
package com.pellavio.app.ui

suspend fun MainViewModel.fetchSparkStats() {
    try {
        val response = apiService.getSparkStats()
        if (response.isSuccessful) _sparkStats.value = response.body()
    } catch (e: Exception) {
        timber.log.Timber.tag("LETHE_SPARK").e("loadSparkStats: ${e.message}")
    }
}
