/*
 * Passes the bitmap's width-to-height ratio to the callback, e.g. 1920×1080 gives about 1.78, and
 * skips a missing or zero-sized bitmap.
 */
package com.pellavio.app.ui.screens

import android.graphics.Bitmap

internal fun reportVideoAspectRatio(displayBitmap: Bitmap?, onAspectRatio: (Float) -> Unit) {
    displayBitmap ?: return
    if (displayBitmap.width > 0 && displayBitmap.height > 0) {
        onAspectRatio(displayBitmap.width.toFloat() / displayBitmap.height.toFloat())
    }
}
