/*
 * Asks the view model to fetch a video thumbnail only for a non-empty URL that is not yet in the
 * map, has not failed, and may be loaded.
 */
package com.pellavio.app.ui.screens

import android.graphics.Bitmap

import androidx.compose.runtime.State

import com.pellavio.app.ui.MainViewModel

internal fun loadMissingVideoThumbnail(
    url: String,
    isFailed: Boolean,
    canLoad: Boolean,
    viewModel: MainViewModel,
    thumbnailMap: State<Map<String, Bitmap>>,
) {
    if (url.isNotEmpty() && thumbnailMap.value[url] == null && !isFailed && canLoad) {
        viewModel.loadVideoThumbnailFromUrl(url)
    }
}
