/*
 * Loads a URL through Coil as a software bitmap sized for 128 by 128; a null URL, a
 * non-BitmapDrawable result or any exception gives null.
 */
package com.pellavio.app

import android.graphics.Bitmap

internal suspend fun NotificationHelper.loadBitmap(url: String?): Bitmap? {
    if (url == null) return null
    return try {
        val request = coil.request.ImageRequest.Builder(context)
            .data(url).allowHardware(false)
            .size(128, 128).build()
        val result = coil.Coil.imageLoader(context).execute(request)
        result.drawable?.let {
            (it as? android.graphics.drawable.BitmapDrawable)?.bitmap
        }
    } catch (e: Exception) { null }
}
