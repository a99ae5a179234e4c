/*
 * Reads the selected image's pixel dimensions from its bounds only, off the main thread, into the
 * width and height states; videos are skipped.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadMediaNativeSize(
    isImage: Boolean,
    mediaUri: Uri,
    imageOrder: androidx.compose.runtime.MutableState<List<Uri>>,
    selectedImageIndex: androidx.compose.runtime.MutableIntState,
    context: Context,
    mediaNativeWidth: androidx.compose.runtime.MutableIntState,
    mediaNativeHeight: androidx.compose.runtime.MutableIntState,
) {
    if (!isImage) return
    // An index outside imageOrder, such as 3 in a two-item list, falls back to mediaUri.
    val uri = imageOrder.value.getOrElse(selectedImageIndex.intValue) { mediaUri }
    val dims = withContext(Dispatchers.IO) {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, opts)
        }
        // If opening or decoding fails, the bounds stay non-positive, dims is null and the old
        // dimensions are kept.
        if (opts.outWidth > 0 && opts.outHeight > 0) opts.outWidth to opts.outHeight else null
    }
    if (dims != null) {
        mediaNativeWidth.intValue = dims.first
        mediaNativeHeight.intValue = dims.second
    }
}
