/*
 * Invokes onResult with true, synchronously, and does nothing else.
 */
package com.pellavio.app.ui

fun sparkCommentPosted(onResult: (Boolean) -> Unit) {
        onResult(true)
    }
