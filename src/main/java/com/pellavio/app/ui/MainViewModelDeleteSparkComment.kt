/*
 * Deletes a spark comment optimistically: it is dropped from _sparkComments before the server
 * call, and the earlier list comes back if the server answers with an error status.
 */
package com.pellavio.app.ui

internal suspend fun MainViewModel.deleteSparkComment(sparkId: String, commentId: String) {
    try {
        timber.log.Timber.tag("LETHE_SPARK").d("deleteSparkComment: sparkId=$sparkId commentId=$commentId")
        val currentList = _sparkComments.value
        // Remove optimistically; restored if the server rejects the delete
        _sparkComments.value = currentList.filter { it.id != commentId }
        val response = apiService.deleteSparkComment(sparkId, commentId)
        if (!response.isSuccessful) {
            val body = response.errorBody()?.string()
            timber.log.Timber.tag("LETHE_SPARK").e("deleteSparkComment: HTTP ${response.code()} – $body")
            // Restores the snapshot taken before filtering, which also overwrites any other change
            // made to the list in the meantime.
            _sparkComments.value = currentList
        }
    } catch (e: Exception) {
        timber.log.Timber.tag("LETHE_SPARK").e(e, "deleteSparkComment: exception")
        // After an exception the list is reloaded rather than restored from the snapshot.
        loadSparkComments(sparkId)
    }
}
