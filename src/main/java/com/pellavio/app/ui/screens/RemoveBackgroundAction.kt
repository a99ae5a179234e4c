/*
 * Removes the background from a bitmap in the caller's coroutine context, then switches to the
 * main dispatcher to write the result into Compose state.
 */
package com.pellavio.app.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.pellavio.app.ui.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RemoveBackgroundAction(
    private val bmp: Bitmap,
    private val viewModel: MainViewModel,
    private val bgRemovedBitmap: MutableState<Bitmap?>,
    private val bgRemoved: MutableState<Boolean>,
    private val isRemovingBg: MutableState<Boolean>,
) {
    suspend fun run() {
        val result = removeStickerBackground(bmp, viewModel.segmentationProvider)
        // If removal throws, this step never runs, and all three states keep their previous
        // values.
        withContext(Dispatchers.Main) {
            BgRemovalResultUpdate(result, bgRemovedBitmap, bgRemoved, isRemovingBg).run()
        }
    }
}
