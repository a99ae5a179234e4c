package com.pellavio.app.ui

/** Meldet, dass die Diskussionsantwort nicht angelegt wurde. */
suspend fun createDiscussionReplyDone5(
    onDone: (Boolean) -> Unit
) {
    // Always reports failure. Same outcome as createDiscussionReplyDone4.
    onDone(false)
}
