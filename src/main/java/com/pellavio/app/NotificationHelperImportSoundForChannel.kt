/*
 * Builds a stable file name from the sound's title and URI hash and looks for a matching row
 * first. Otherwise it inserts a pending MediaStore row, copies the bytes into it and then clears
 * the pending flag. Each failure path removes the half-made row and falls back to the input URI.
 */
package com.pellavio.app

import android.os.Build

/**
 * Importiert einen Ton als Benachrichtigungston in den MediaStore
 * (Notifications/Lethe/) und liefert dessen URI. Vor Android 10, bei
 * media-/settings-URIs oder bei Fehlern bleibt der Original-URI.
 */
internal fun NotificationHelper.importSoundForChannel(uri: android.net.Uri): android.net.Uri {
    if (uri.authority == android.provider.MediaStore.AUTHORITY ||
        uri.authority == android.provider.Settings.AUTHORITY
    ) return uri
    // RELATIVE_PATH and IS_PENDING, used below, exist only from API 29.
    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return uri
    return try {
        val resolver = context.contentResolver
        val title = try {
            android.media.RingtoneManager.getRingtone(context, uri)?.getTitle(context)
        } catch (_: Exception) { null }
        val displayTitle = title?.takeIf { it.isNotBlank() } ?: "Lethe Ton"
        val mime = resolver.getType(uri)?.takeIf { it.startsWith("audio/") } ?: "audio/ogg"
        val ext = android.webkit.MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: "ogg"
        // Characters other than letters, digits, the listed German letters, space, underscore and
        // hyphen become underscores, and the name is cut to 40 characters.
        val safeTitle = displayTitle.replace(Regex("[^A-Za-z0-9ÄÖÜäöüß _-]"), "_").take(40)
        // The low 24 bits of the URI's hash, in hex, keep sources that share a title apart; a hash
        // of 0x12345678 gives the suffix 345678.
        val suffix = (uri.toString().hashCode() and 0xFFFFFF).toString(16)
        val fileName = "${safeTitle}_${suffix}.$ext"
        val relPath = android.os.Environment.DIRECTORY_NOTIFICATIONS + "/Lethe/"
        val collection = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        // A row with the same name and path counts as already imported, so its URI is returned at
        // once without copying. The use block still closes the cursor.
        resolver.query(collection, arrayOf(android.provider.MediaStore.MediaColumns._ID),
            "${android.provider.MediaStore.MediaColumns.DISPLAY_NAME}=? AND ${android.provider.MediaStore.MediaColumns.RELATIVE_PATH}=?",
            arrayOf(fileName, relPath), null
        )?.use { c ->
            if (c.moveToFirst()) return android.content.ContentUris.withAppendedId(
                collection, c.getLong(0))
        }
        val values = android.content.ContentValues().apply {
            put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(android.provider.MediaStore.MediaColumns.TITLE, displayTitle)
            put(android.provider.MediaStore.MediaColumns.MIME_TYPE, mime)
            put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, relPath)
            put(android.provider.MediaStore.Audio.Media.IS_NOTIFICATION, 1)
            // IS_PENDING 1 hides the row from other apps until the copy finishes and the flag is
            // cleared below.
            put(android.provider.MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val newUri = resolver.insert(collection, values) ?: return uri
        var copied: Long? = null
        try {
            resolver.openInputStream(uri)?.use { input ->
                resolver.openOutputStream(newUri)?.use { out -> copied = input.copyTo(out) }
            }
        } catch (e: Exception) {
            // The incomplete row is deleted before rethrowing, so the outer catch returns the
            // original URI.
            resolver.delete(newUri, null, null)
            throw e
        }
        // copied stays null when either stream could not be opened, meaning no bytes were written.
        if (copied == null) {
            resolver.delete(newUri, null, null)
            android.util.Log.w("LETHE_NOTIF", "Ton nicht lesbar, Original-URI bleibt: $uri")
            return uri
        }
        values.clear()
        values.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 0)
        resolver.update(newUri, values, null, null)
        android.util.Log.i("LETHE_NOTIF", "Ton '$displayTitle' importiert: $uri -> $newUri")
        newUri
    } catch (e: Exception) {
        android.util.Log.w("LETHE_NOTIF", "Ton-Import fehlgeschlagen, Original-URI bleibt: $uri", e)
        uri
    }
}
