/*
 * Restores or replaces the silhouette filter's background image. The first overload decodes the
 * file whose path is saved under silhouette_bg_path, on the IO dispatcher. The second decodes a
 * picked Uri, saves it as a JPEG in app storage and stores that path under the same key, so the
 * first overload restores it later.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.pellavio.app.data.local.LiveSilhouetteFilter
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

suspend fun loadSilhouetteBackground(
    livePrefs: SharedPreferences,
    silhouetteFilter: LiveSilhouetteFilter,
    silhouetteBgSet: MutableState<Boolean>,
) {
    // If no path was ever saved, it returns without touching the filter or the flag.
    val path = livePrefs.getString("silhouette_bg_path", null) ?: return
    // Decoding runs off the main thread.
    val bitmap: Bitmap? =
        withContext(Dispatchers.IO) {
            decodeSilhouetteBackground(path)
        }
    if (bitmap != null) {
        silhouetteFilter.background = bitmap
        silhouetteBgSet.value = true
    }
}

/**
 * Lädt das gewählte Hintergrundbild, speichert es lokal und setzt es in den Filter.
 */
internal suspend fun loadSilhouetteBackground(
    context: Context,
    uri: Uri,
    livePrefs: SharedPreferences,
    filter: LiveSilhouetteFilter,
    silhouetteBgSet: MutableState<Boolean>
) {
    try {
        // A null stream or an image that cannot be decoded ends the call before anything is
        // written.
        val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return
        val file = File(context.filesDir, "live_silhouette_bg.jpg")
        // Quality is 90 on a 0 to 100 scale. Each pick overwrites the same file, so only the
        // latest image is kept.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        livePrefs.edit().putString("silhouette_bg_path", file.absolutePath).apply()
        filter.setBackground(bitmap)
        setSilhouetteBgOnMain(silhouetteBgSet)
    } catch (e: Throwable) {
        // Any failure is only logged, and the flag stays unchanged.
        Timber.tag("CreatorLive").e(e, "Hintergrundbild konnte nicht geladen werden")
    }
}
