/*
 * Recursively deletes an HLS output directory; false if anything remained.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.local.SparkTranscoder

internal fun MainViewModel.deleteHlsOutputAfterError(output: SparkTranscoder.HlsOutput): Boolean {
                return output.outputDir.deleteRecursively()
}
