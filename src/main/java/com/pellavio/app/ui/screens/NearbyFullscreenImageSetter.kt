/*
 * Callable object that stores a tapped image URL in the caller's shared fullscreen state.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState

internal class NearbyFullscreenImageSetter(
    private val fullscreenImageUrl: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(url: String) {
        fullscreenImageUrl.value = url
    }
}
