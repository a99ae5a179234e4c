/*
 * Downloads a static map image centred on the given coordinates with a marker, stores it in a temp
 * PNG and uploads it through the nearby chat image endpoint, returning the server's "url" field.
 */
package com.pellavio.app.ui

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/** Lädt ein Kartenbild von OpenStreetMap, lädt es zum Server hoch und gibt dessen URL zurück (oder null). */
suspend fun MainViewModel.uploadMapPreviewImageFile(lat: Double, lng: Double): String? = withContext(Dispatchers.IO) {
    val zoom = 14
    val width = 520
    val height = 320
    val tileUrl =
        "https://staticmap.openstreetmap.de/staticmap.php?center=$lat,$lng&zoom=$zoom&size=${width}x$height&markers=$lat,$lng,red-pushpin"
    val conn = URL(tileUrl).openConnection() as HttpURLConnection
    conn.connectTimeout = 8000
    conn.readTimeout = 8000
    // The connection is closed even if reading fails, and read errors propagate to the caller
    // uncaught.
    val bytes = try { conn.inputStream.use { it.readBytes() } } finally { conn.disconnect() }
    // The temp file is created only after the download has succeeded.
    val tempFile = File.createTempFile("map_prev_", ".png", context.cacheDir)
    tempFile.writeBytes(bytes)
    try {
        val resp = apiService.uploadNearbyChatImage(
            MultipartBody.Part.createFormData("file", tempFile.name, tempFile.asRequestBody("image/png".toMediaTypeOrNull())),
        )
        // Null when the upload fails or the body has no "url" key.
        if (resp.isSuccessful) resp.body()?.get("url") else null
    } finally {
        tempFile.delete()
    }
}
