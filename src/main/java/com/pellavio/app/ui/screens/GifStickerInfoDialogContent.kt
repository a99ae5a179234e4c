/*
 * Renders the GIF/sticker info dialog's outer frame: a rounded, elevated Material 3 Surface whose
 * content is a GifStickerInfoDialogBody built from the same constructor values and invoked right
 * away. The class keeps nothing of its own and passes every argument on unchanged.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp

/**
 * Called from a composable content lambda. creator and creatorLoaded are shared state, so
 * the body's writes reach the caller.
 */
class GifStickerInfoDialogContent(
    private val mediaUrl: String,
    private val mediaType: String,
    private val onDismiss: () -> Unit,
    private val resolution: String,
    private val creatorLoaded: MutableState<Boolean>,
    private val creator: MutableState<String>,
    private val shareUrl: String,
    private val clipboardManager: ClipboardManager,
    private val context: Context
) {
    /**
     * Must run inside composition; each time the Surface content lambda runs it builds a fresh
     * body instance.
     */
    @Composable
    operator fun invoke() {
        // widthIn caps the incoming maximum first, then fillMaxWidth takes 90% of that capped
        // maximum: an 800dp window gives min(800,500)*0.9 = 450dp, and a 400dp window gives
        // 400*0.9 = 360dp.
        Surface(
            modifier = Modifier
                .widthIn(max = 500.dp)
                .fillMaxWidth(0.9f)
                .wrapContentHeight(),
            shape = RoundedCornerShape(20.dp),
            tonalElevation = 8.dp,
            content = { GifStickerInfoDialogBody(mediaUrl, mediaType, onDismiss, resolution, creatorLoaded, creator, shareUrl, clipboardManager, context)() }
        )
    }
}
