/*
 * Deletes an optional file, catching any exception into the Result; a null file yields
 * success(null).
 */
package com.pellavio.app.ui

import java.io.File

class SendCodeMessageDeleteFile(
    private val file: File?
) {
    operator fun invoke(): Result<Boolean?> {
        return runCatching { file?.delete() }
    }
}
