package com.pellavio.app.ui

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Liest die ausgewählte Bilddatei als Byte-Array.
 * [run] liefert `null`, falls der ContentResolver den Stream nicht öffnen kann.
 */
internal class ReadSparkImageBytes(
    private val viewModel: MainViewModel,
    private val uri: Uri,
) {
    suspend fun run(): ByteArray? =
        withContext(Dispatchers.IO) {
            // The whole stream is loaded into memory at once, with no size check here.
            viewModel.context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }
}
