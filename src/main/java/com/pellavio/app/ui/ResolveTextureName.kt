/*
 * Reads a texture Uri's display name on the IO dispatcher, returning a fixed default name when
 * none is found.
 */
package com.pellavio.app.ui

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend inline fun resolveTextureName(viewModel: MainViewModel, textureUri: Uri): String = withContext(Dispatchers.IO) {
    // A null cursor from query also leads to the default name through the elvis operator.
    viewModel.context.contentResolver.query(textureUri, null, null, null, null)?.use { cursor ->
        val nameIdx = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
        if (cursor.moveToFirst() && nameIdx >= 0) cursor.getString(nameIdx) else null
    } ?: "texture.jpg"
}
