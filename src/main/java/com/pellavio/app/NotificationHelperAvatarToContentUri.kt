/*
 * Saves a bitmap as PNG under the cache folder notification_avatars, grants each listed package
 * read access to its FileProvider URI where it can, and returns that URI; a null bitmap or any
 * failure gives null.
 */
package com.pellavio.app

import android.graphics.Bitmap
import android.net.Uri

/**
 * Rendert ein Bitmap als PNG in den App-Cache und liefert einen FileProvider-
 * Content-URI zurück.
 */
internal fun NotificationHelper.avatarToContentUri(bitmap: Bitmap?, key: String): Uri? {
    if (bitmap == null) return null
    return try {
        val dir = java.io.File(context.cacheDir, "notification_avatars").also { it.mkdirs() }
        // The name comes from the key's hash code, so equal keys overwrite one file; a hash of -5
        // becomes m5 and the file avatar_m5.png.
        val safeKey = if (key.hashCode() < 0) "m${-key.hashCode()}" else key.hashCode().toString()
        val file = java.io.File(dir, "avatar_${safeKey}.png")
        java.io.FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 90, it) }
        val uri = androidx.core.content.FileProvider.getUriForFile(
            context, "${context.packageName}.fileprovider", file
        )
        listOf(
            "com.android.systemui",
            "com.google.android.gms",
            "com.google.android.projection.gearhead",
        ).forEach { pkg ->
            try {
                context.grantUriPermission(pkg, uri, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (_: Exception) {}
        }
        uri
    } catch (e: Exception) {
        null
    }
}
