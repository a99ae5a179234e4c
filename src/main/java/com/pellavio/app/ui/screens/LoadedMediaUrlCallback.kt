/*
 * Callback that adds each URL it receives to the loaded media set by assigning a new set to the
 * state.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState

class LoadedMediaUrlCallback(
    private val loadedMediaUrls: MutableState<Set<String>>
) : (String) -> Unit {
    override fun invoke(url: String) {
        loadedMediaUrls.value = loadedMediaUrls.value + url
    }
}
