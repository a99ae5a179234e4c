/*
 * Applies a finished background-removal result to shared Compose state: it stores the bitmap, sets
 * the removed flag, then clears the in-progress flag.
 */
package com.pellavio.app.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

internal class BgRemovalResultUpdate(
    private val result: Bitmap,
    private val bgRemovedBitmap: MutableState<Bitmap?>,
    private val bgRemoved: MutableState<Boolean>,
    private val isRemovingBg: MutableState<Boolean>,
) {
    fun run() {
        bgRemovedBitmap.value = result; bgRemoved.value = true; isRemovingBg.value = false
    }
}
