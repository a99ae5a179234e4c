/*
 * Reports the URL as done once a bitmap exists or loading has failed.
 */
package com.pellavio.app.ui.screens

import android.graphics.Bitmap

internal fun notifyThumbnailLoaded(displayBitmap: Bitmap?, isFailed: Boolean, onLoaded: (String) -> Unit, url: String) {
    if (displayBitmap != null || isFailed) onLoaded(url)
}
