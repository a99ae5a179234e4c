/*
 * Callback that adds each URL it receives to the forced media set by assigning a new set to the
 * state.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState

class ForcedMediaUrlCallback(
    private val forcedMediaUrls: MutableState<Set<String>>
) : (String) -> Unit {
    override fun invoke(url: String) {
        forcedMediaUrls.value = forcedMediaUrls.value + url
    }
}
