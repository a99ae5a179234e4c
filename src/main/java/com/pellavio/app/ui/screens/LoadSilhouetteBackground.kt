package com.pellavio.app.ui.screens

import android.content.SharedPreferences
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.pellavio.app.data.local.LiveSilhouetteFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadSilhouetteBackground(
    livePrefs: SharedPreferences,
    silhouetteFilter: LiveSilhouetteFilter,
    silhouetteBgSet: MutableState<Boolean>,
) {
    // Without a saved path there is nothing to load, so the filter and flag stay as they are.
    val path = livePrefs.getString("silhouette_bg_path", null) ?: return
    // Decoding runs off the main thread.
    val bitmap: Bitmap? =
        withContext(Dispatchers.IO) {
            decodeSilhouetteBackground(path)
        }
    // A failed decode leaves the previous background and flag unchanged.
    if (bitmap != null) {
        silhouetteFilter.background = bitmap
        silhouetteBgSet.value = true
    }
}
