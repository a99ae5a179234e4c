/*
 * Rejects an oversized file by setting upload progress to -1, then reporting a null result and an
 * error.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.CreatorContentResponse

internal suspend inline fun MainViewModel.reportTooLarge(
        crossinline onResult: (CreatorContentResponse?, String?) -> Unit
    ) {
        _sparkUploadProgress.value = -1f
        onResult(null, "Datei zu groß (max. 80 MB)")
    
}
