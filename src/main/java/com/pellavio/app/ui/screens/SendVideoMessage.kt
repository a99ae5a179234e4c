/*
 * Sends a recorded video as a media message. It picks the group or the direct send path and passes
 * along the pending reply's content, sender, media type and message id.
 */
package com.pellavio.app.ui.screens

import android.net.Uri
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.sendGroupMediaMessage
import java.io.File

internal fun sendVideoMessage(
    wasCircleVideo: Boolean,
    isGroup: Boolean,
    viewModel: MainViewModel,
    chatId: String,
    f: File,
    r: MainViewModel.PendingMediaReply
) {
    // The same type tag goes to both paths and separates circle videos from plain videos.
    val type = if (wasCircleVideo) "circle_video" else "video"
    // Both calls take the same values, but the group call takes the type first, while the direct
    // call takes it after the Uri.
    if (isGroup) viewModel.sendGroupMediaMessage(
        type,
        chatId,
        Uri.fromFile(f),
        r.content,
        r.senderId,
        r.mediaType,
        r.messageId
    )
    else viewModel.sendMediaMessage(
        chatId,
        Uri.fromFile(f),
        type,
        r.content,
        r.senderId,
        r.mediaType,
        r.messageId
    )
}
