/*
 * Reads the display name of a content Uri on the IO dispatcher, falling back to a fixed model
 * name.
 */
package com.pellavio.app.ui

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend inline fun resolveModelFileName(viewModel: MainViewModel, uri: Uri): String = withContext(Dispatchers.IO) {
    viewModel.context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
        val nameIdx = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
        // A missing column (index -1), an empty cursor or a null name yields null, so the fallback
        // is used.
        if (cursor.moveToFirst() && nameIdx >= 0) cursor.getString(nameIdx) else null
    } ?: "model.stl"
}
