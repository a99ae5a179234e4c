/*
 * Shows the detached music player by setting its visibility flag to true.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowDetachedMusicPlayerAction(
    private val showDetachedMusicPlayer: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDetachedMusicPlayer.value = true
    }
}
