/*
 * Writes code text as UTF-8 bytes to a new cache file named from a timestamp and safeName, and
 * returns that file.
 */
package com.pellavio.app.ui

import java.io.File

class SendCodeTextWriter(
    private val viewModel: MainViewModel,
    private val safeName: String,
    private val code: String
) {
    operator fun invoke(): File {
        val tempFile = File(viewModel.context.cacheDir, "code_${System.currentTimeMillis()}_$safeName")
        tempFile.writeBytes(code.toByteArray(Charsets.UTF_8))
        return tempFile
    }
}
