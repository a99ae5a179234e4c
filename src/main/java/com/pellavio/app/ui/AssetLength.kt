package com.pellavio.app.ui

import android.net.Uri

// Length of the content behind the uri, or 0 when it cannot be opened.
suspend fun assetLength(model: MainViewModel, uri: Uri): Long =
    try {
        model.context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length.coerceAtLeast(0L) } ?: 0L
    } catch (e: Exception) {
        0L
    }
