/*
 * Deletes the HLS output directory and everything under it, returning whether it succeeded.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.local.SparkTranscoder

internal fun MainViewModel.deleteHlsOutput(output: SparkTranscoder.HlsOutput): Boolean {
        return output.outputDir.deleteRecursively()
}
