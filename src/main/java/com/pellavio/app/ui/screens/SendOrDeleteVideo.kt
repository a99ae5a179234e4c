/*
 * Sends a recorded video file on the main dispatcher, or deletes the file when it is missing or
 * too small.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.ui.MainViewModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun sendOrDeleteVideo(
    f: File,
    wasCircleVideo: Boolean,
    isGroup: Boolean,
    viewModel: MainViewModel,
    chatId: String,
    r: MainViewModel.PendingMediaReply
) {
    // A file of 10,000 bytes or less is never sent; a 9,500-byte file is deleted.
    if (f.exists() && f.length() > 10_000L) {
        // Only the send moves to Main; the size check and the delete run on the caller's
        // dispatcher.
        withContext(Dispatchers.Main) {
            sendVideoMessage(wasCircleVideo, isGroup, viewModel, chatId, f, r)
        }
    } else {
        f.delete()
    }
}
