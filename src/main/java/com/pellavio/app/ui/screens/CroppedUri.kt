package com.pellavio.app.ui.screens

import android.content.Context
import android.net.Uri

/** Moved out of ChatScreen */
internal fun croppedUri(uri: Uri, context: Context): Uri {
    // sendPendingMediaReply calls this inside Dispatchers.IO, away from the main thread.
    return cropTo9x16(context, uri)
}
