/*
 * Resumes a suspended coroutine with the upload result this callback is invoked with.
 */
package com.pellavio.app.ui.screens

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

private class UploadResultCallback(
    private val cont: CancellableContinuation<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        // Later calls, and calls after cancellation, are ignored because the continuation is then
        // no longer active.
        if (cont.isActive) {
            cont.resume(success)
        }
    }
}
