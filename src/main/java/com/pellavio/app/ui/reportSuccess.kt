package com.pellavio.app.ui

import com.pellavio.app.data.network.CreatorContentResponse

/**
 * Success pairs the new spark (null when the server sent no body) with a null error message.
 */
internal inline fun reportSuccess(onResult: (CreatorContentResponse?, String?) -> Unit,newSpark: CreatorContentResponse?) {
        onResult(newSpark, null)
    
}
