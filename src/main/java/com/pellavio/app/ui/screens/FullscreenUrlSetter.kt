package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState

/** Lambda that sets the fullscreen image URL. */
internal class FullscreenUrlSetter(
    private val fullscreenImageUrl: MutableState<String?>
) : (String) -> Unit {
    /**
     * Lets the state be passed wherever a (String) -> Unit callback is expected.
     */
    override fun invoke(url: String) {
        fullscreenImageUrl.value = url
    }
}
