package com.pellavio.app.ui

import com.pellavio.app.data.network.CreatorContentResponse

/**
 * Success means a non-null response paired with a null error message.
 */
private inline fun reportSuccess(onResult: (CreatorContentResponse?, String?) -> Unit,newSpark: CreatorContentResponse) {
        onResult(newSpark, null)
    
}
