/*
 * Reads all bytes behind a content URI; null if no stream opens.
 */
package com.pellavio.app.ui

import android.net.Uri

internal suspend fun readAudioBytes(model: MainViewModel, aUri: Uri): ByteArray? {
    return model.context.contentResolver.openInputStream(aUri)?.use { it.readBytes() }
}
