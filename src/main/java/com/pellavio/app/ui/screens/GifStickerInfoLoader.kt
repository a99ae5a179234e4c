/*
 * Sets the two shared states for the caller. GIFs are credited to GIPHY at once. Uploaded stickers
 * are looked up through the view model. Any other media is only marked loaded, and its creator is
 * left unchanged.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.loadStickerInfo
import java.net.URL

/**
 * Loads the creator attribution for a GIF or sticker.
 */
internal class GifStickerInfoLoader(
    private val mediaType: String,
    private val viewModel: MainViewModel?,
    private val mediaUrl: String,
    private val creator: MutableState<String>,
    private val creatorLoaded: MutableState<Boolean>
) {
    suspend fun load() {
        if (mediaType == "gif") {
            creator.value = "GIPHY"
            creatorLoaded.value = true
        } else if (viewModel != null && mediaUrl.contains("/uploads/stickers/")) {
            val resolvedUrl = if (mediaUrl.startsWith("http")) {
                // A full URL is reduced to its path, which keeps the /uploads/stickers/ part. A
                // URL that cannot be parsed is passed on unchanged.
                try { URL(mediaUrl).path } catch (_: Exception) { mediaUrl }
            } else mediaUrl
            viewModel.loadStickerInfo(resolvedUrl) { info ->
                creator.value = info ?: creator.value
                creatorLoaded.value = true
            }
        } else {
            creatorLoaded.value = true
        }
    }
}
