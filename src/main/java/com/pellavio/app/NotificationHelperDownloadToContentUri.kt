/*
 * Downloads an image through Coil sized for 320 by 320, saves it as JPEG under the cache folder
 * notification_images and returns a FileProvider URI with read access granted to each listed
 * package where possible; any exception gives null.
 */
package com.pellavio.app

import android.graphics.Bitmap
import android.net.Uri

/**
 * Downloadet ein Bild von einer HTTP(S)-URL ins App-Cache-Verzeichnis und
 * liefert einen FileProvider-Content-URI.
 */
internal suspend fun NotificationHelper.downloadToContentUri(httpUrl: String): Uri? = try {
    val request = coil.request.ImageRequest.Builder(context)
        .data(httpUrl)
        .allowHardware(false)
        .size(320, 320)
        .build()
    val result = coil.Coil.imageLoader(context).execute(request)
    val drawable = result.drawable
    // A result that is not a BitmapDrawable ends the call with null before any file is written.
    val bitmap = (drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap ?: return null

    val dir = java.io.File(context.cacheDir, "notification_images").also { it.mkdirs() }
    val safeKey = if (httpUrl.hashCode() < 0) "m${-httpUrl.hashCode()}" else httpUrl.hashCode().toString()
    val file = java.io.File(dir, "img_${safeKey}.jpg")
    java.io.FileOutputStream(file).use {
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it)
    }
    val uri = androidx.core.content.FileProvider.getUriForFile(
        context, "${context.packageName}.fileprovider", file
    )
    listOf(
        "com.android.systemui",
        "com.google.android.gms",
        "com.google.android.projection.gearhead",
    ).forEach { pkg ->
        try {
            // A package that refuses the grant is skipped, so the URI is still returned.
            context.grantUriPermission(pkg, uri, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (_: Exception) {}
    }
    uri
} catch (e: Exception) {
    null
}
