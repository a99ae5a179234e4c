package com.pellavio.app.ui.screens

import com.pellavio.app.ui.MainViewModel

/**
 * Uploads a static map preview image for the given coordinates through the view model.
 */
private class MapPreviewUploader(
    private val viewModel: MainViewModel,
) {
    /**
     * Whatever the view model returns, including null, is passed on unchanged.
     */
    suspend operator fun invoke(lat: Double, lon: Double): String? =
        viewModel.uploadMapPreviewImage(lat, lon)
}
