/*
 * Reports a transcode error's message with a null result; the result must be TranscodeResult.Error
 * or the cast throws.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.local.SparkTranscoder
import com.pellavio.app.data.network.CreatorContentResponse

internal inline fun reportTranscodeError(onResult: (CreatorContentResponse?, String?) -> Unit,result: SparkTranscoder.TranscodeResult) {
            onResult(null, (result as SparkTranscoder.TranscodeResult.Error).message)
        
}
