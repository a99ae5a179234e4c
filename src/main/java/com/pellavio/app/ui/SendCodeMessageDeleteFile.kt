package com.pellavio.app.ui

import java.io.File
import kotlin.jvm.internal.Ref

class SendCodeMessageDeleteFile(
    private val file: Ref.ObjectRef<File?>
) {
    /**
     * A null file gives success(null). An exception from delete is returned inside the Result, not
     * thrown.
     */
    operator fun invoke(): Result<Boolean?> {
        return runCatching { file.element?.delete() }
    }
}
