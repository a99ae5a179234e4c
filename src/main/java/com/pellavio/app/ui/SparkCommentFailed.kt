/*
 * Invokes onResult with false, synchronously, and does nothing else.
 */
package com.pellavio.app.ui

fun sparkCommentFailed(onResult: (Boolean) -> Unit) {
        onResult(false)
    }
